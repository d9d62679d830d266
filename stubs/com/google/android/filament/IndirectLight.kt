// Stand-in for Filament's IndirectLight: the irradiance harmonics read from the KTX file and an intensity.
package com.google.android.filament

class IndirectLight(val irradiance: FloatArray, val reflectionsSize: Int) {
    var intensity = 30000f
}
