// Stand-in for Filament's UiHelper: follows a SurfaceView's holder and reports its surface to the callback.
package com.google.android.filament.android

import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView

class UiHelper(policy: ContextErrorPolicy) {
    enum class ContextErrorPolicy { DONT_CHECK }

    interface RendererCallback {
        fun onNativeWindowChanged(surface: Surface)
        fun onDetachedFromSurface()
        fun onResized(width: Int, height: Int)
    }

    var isOpaque = true
    private var mediaOverlay = false
    private var callback: RendererCallback? = null
    private var surfaceView: SurfaceView? = null
    private var surface: Surface? = null

    val isReadyToRender: Boolean
        get() = surface != null

    fun setMediaOverlay(overlay: Boolean) {
        mediaOverlay = overlay
    }

    fun setRenderCallback(renderCallback: RendererCallback?) {
        callback = renderCallback
    }

    private val holderCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            surface = holder.surface
            callback?.onNativeWindowChanged(holder.surface)
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            callback?.onResized(width, height)
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) = detachSurface()
    }

    fun attachTo(view: SurfaceView) {
        surfaceView = view
        if (!isOpaque) view.holder.setFormat(android.graphics.PixelFormat.TRANSLUCENT)
        // This stub passes the media-overlay flag itself and never calls setZOrderOnTop, while
        // Filament's UiHelper passes whether the view is translucent: to setZOrderMediaOverlay for
        // a media overlay, otherwise to setZOrderOnTop.
        view.setZOrderMediaOverlay(mediaOverlay)
        view.holder.addCallback(holderCallback)
        // A surface that already exists is reported at once.
        val holder = view.holder
        if (holder.surface?.isValid == true) {
            holderCallback.surfaceCreated(holder)
            holderCallback.surfaceChanged(holder, 0, view.width, view.height)
        }
    }

    fun detach() {
        surfaceView?.holder?.removeCallback(holderCallback)
        detachSurface()
        surfaceView = null
    }

    private fun detachSurface() {
        if (surface != null) callback?.onDetachedFromSurface()
        surface = null
    }
}
