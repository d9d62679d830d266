// Stand-in for MediaPipe's ExternalTextureConverter: once a camera SurfaceTexture is attached, turns it
// into a TextureFrame every 33 ms on the main thread, from a pool of 2 frames that must be released
// before they are reused (a full pool drops the camera frame).
package com.google.mediapipe.components

import android.graphics.SurfaceTexture
import android.opengl.EGLContext
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.mediapipe.framework.TextureFrame

/**
 * The parent EGL context goes unused and nothing is drawn: frames carry names 1 and 2, size and
 * timestamp only, whereas MediaPipe renders each camera image into a texture.
 */
class ExternalTextureConverter(parentContext: EGLContext?) {
    private val handler = Handler(Looper.getMainLooper())
    private val pool = ArrayList<PoolFrame>()
    private var consumer: TextureFrameConsumer? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var width = 0
    private var height = 0
    private var lastTimestamp = 0L
    var droppedFrames = 0
        private set

    private inner class PoolFrame(override val textureName: Int) : TextureFrame {
        override var width = 0
        override var height = 0
        override var timestamp = 0L
        var inUse = false

        override fun release() {
            synchronized(pool) { inUse = false }
        }
    }

    private val tick = object : Runnable {
        override fun run() {
            if (surfaceTexture == null) return
            val frame = synchronized(pool) {
                val free = pool.firstOrNull { !it.inUse } ?: if (pool.size < POOL_SIZE) PoolFrame(pool.size + 1).also { pool.add(it) } else null
                free?.also { it.inUse = true }
            }
            if (frame == null) {
                droppedFrames++
            } else {
                frame.width = width
                frame.height = height
                // Microseconds, strictly increasing.
                lastTimestamp = maxOf(SystemClock.uptimeMillis() * 1000, lastTimestamp + 1)
                frame.timestamp = lastTimestamp
                consumer?.onNewFrame(frame) ?: frame.release()
            }
            handler.postDelayed(this, FRAME_MILLIS)
        }
    }

    /**
     * Does nothing here; MediaPipe flips the output vertically when set.
     */
    fun setFlipY(flip: Boolean) {}

    fun setConsumer(consumer: TextureFrameConsumer?) {
        this.consumer = consumer
    }

    fun setSurfaceTextureAndAttachToGLContext(texture: SurfaceTexture, width: Int, height: Int) {
        handler.removeCallbacks(tick)
        surfaceTexture = texture
        this.width = width
        this.height = height
        handler.postDelayed(tick, FRAME_MILLIS)
    }

    fun close() {
        handler.removeCallbacks(tick)
        surfaceTexture = null
    }

    private companion object {
        const val POOL_SIZE = 2
        const val FRAME_MILLIS = 33L
    }
}
