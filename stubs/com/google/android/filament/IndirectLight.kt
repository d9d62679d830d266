// Stand-in for Filament's IndirectLight: an intensity.
package com.google.android.filament

class IndirectLight {
    var intensity = 30000f
}
