package com.miderix.thebrowapp.ui.player

import android.content.Intent
import android.content.pm.ActivityInfo
import com.google.android.youtube.player.YouTubeInitializationResult
import com.miderix.thebrowapp.AppTestBase
import com.miderix.thebrowapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest : AppTestBase() {

    private fun intent(key: String?) = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java)
        .putExtra("video_key", key).putExtra("video_name", "Meet the brow pencil")

    /** Job 17: the video of the product screen plays in landscape and its playing is logged; back turns to portrait first. */
    @Test
    fun playsTheVideoInLandscape() {
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent("pR2esN1pR1a")).setup()
        val activity = controller.get()
        idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        val logs = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        assertTrue(logs.contains("screen_view {screen_name=video}"))
        assertTrue(logs.any { it.startsWith("play_video") && it.contains("video_name=Meet the brow pencil") })

        RuntimeEnvironment.setQualifiers("+land")
        activity.onBackPressed()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.requestedOrientation)
        assertFalse(activity.isFinishing)
        RuntimeEnvironment.setQualifiers("+port")
        idle()
        assertTrue(activity.isFinishing)
    }

    /** No key: nothing plays; a recoverable init error shows its dialog, another a toast. */
    @Test
    fun missingVideoAndInitErrors() {
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, intent(null)).setup().get()
        idle()
        assertFalse(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.startsWith("play_video") })
        activity.onInitializationFailure(null, YouTubeInitializationResult.SERVICE_MISSING)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        activity.onInitializationFailure(null, YouTubeInitializationResult.NETWORK_ERROR)
        assertEquals(activity.getString(R.string.error_player), ShadowToast.getTextOfLatestToast())
    }
}
