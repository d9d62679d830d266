// Stand-in for Filament's utils.Utils: init() would load the native libraries; the stand-in has none.
package com.google.android.filament.utils

object Utils {
    fun init() {}
}
