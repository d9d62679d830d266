// Stand-in for Filament's SwapChain, the target frames are rendered to; it keeps nothing of its surface.
package com.google.android.filament

class SwapChain internal constructor()
