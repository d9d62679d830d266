/*
 * A dirty flag is set by onSurfaceChanged, which also stores the size, and by onDisplayChanged.
 * updateSessionIfNeeded, meant to be called with each frame, sends the current rotation and the
 * stored size to the session once and then clears the flag. Display callbacks arrive only between
 * onResume and onPause.
 */
package com.miderix.thebrowapp.common.helpers

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.WindowManager
import com.google.ar.core.Session

/**
 * Tracks the viewport size and display rotation and passes them to the ARCore session when either
 * has changed, so the camera image and projection fit the surface.
 */
class DisplayRotationHelper(context: Context) : DisplayManager.DisplayListener {

    private var viewportChanged = false
    private var viewportWidth = 0
    private var viewportHeight = 0
    /**
     * The rotation is read when the session is updated, not when the change is reported.
     */
    private val display: Display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
    private val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager

    fun onResume() {
        // A null handler delivers callbacks on the calling thread's looper.
        displayManager.registerDisplayListener(this, null)
    }

    fun onPause() {
        displayManager.unregisterDisplayListener(this)
    }

    fun onSurfaceChanged(width: Int, height: Int) {
        viewportWidth = width
        viewportHeight = height
        viewportChanged = true
    }

    fun updateSessionIfNeeded(session: Session) {
        if (viewportChanged) {
            session.setDisplayGeometry(display.rotation, viewportWidth, viewportHeight)
            viewportChanged = false
        }
    }

    override fun onDisplayAdded(displayId: Int) {}

    override fun onDisplayRemoved(displayId: Int) {}

    override fun onDisplayChanged(displayId: Int) {
        // Any display's change marks the geometry dirty, whatever its id.
        viewportChanged = true
    }
}
