// Stand-in for Filament's Renderer: accepts frames and counts them; nothing is drawn.
package com.google.android.filament

/**
 * beginFrame always returns true; Filament may return false to skip frames.
 */
class Renderer {
    var frameCount = 0L
        private set
    private var inFrame = false

    fun beginFrame(swapChain: SwapChain, frameTimeNanos: Long): Boolean {
        inFrame = true
        return true
    }

    fun render(view: View) = check(inFrame) { "render outside beginFrame/endFrame" }

    fun copyFrame(dstSwapChain: SwapChain, dstViewport: Viewport, srcViewport: Viewport, flags: Int) =
        check(inFrame) { "copyFrame outside beginFrame/endFrame" }

    fun endFrame() {
        check(inFrame) { "endFrame without beginFrame" }
        inFrame = false
        frameCount++
    }
}
