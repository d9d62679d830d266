// Stand-in for Filament's Viewport: a rectangle in pixels, origin bottom-left.
package com.google.android.filament

class Viewport(left: Int, bottom: Int, width: Int, height: Int)
