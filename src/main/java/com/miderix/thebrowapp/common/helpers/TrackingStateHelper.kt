/*
 * Keeps the screen awake only while ARCore reports TRACKING, and lets it sleep again on PAUSED or
 * STOPPED. The method can be called repeatedly, but it changes window flags only when the state
 * actually changes.
 */
package com.miderix.thebrowapp.common.helpers

import android.app.Activity
import android.view.WindowManager
import com.google.ar.core.TrackingState

class TrackingStateHelper(private val activity: Activity) {

    /**
     * This starts as null, so the first call always applies a flag.
     */
    private var previousTrackingState: TrackingState? = null

    fun updateKeepScreenOnFlag(trackingState: TrackingState) {
        if (trackingState == previousTrackingState) return
        previousTrackingState = trackingState
        when (trackingState) {
            // runOnUiThread makes the window-flag change run on the UI thread even when this is
            // called from another thread.
            TrackingState.PAUSED, TrackingState.STOPPED -> activity.runOnUiThread {
                activity.window.clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                )
            }

            TrackingState.TRACKING -> activity.runOnUiThread {
                activity.window.addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                )
            }

            else -> {
            }
        }
    }

}
