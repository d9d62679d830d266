// Stand-in for Filament's SwapChain: wraps the native surface it was created for.
package com.google.android.filament

class SwapChain internal constructor(val nativeWindow: Any, val flags: Long)
