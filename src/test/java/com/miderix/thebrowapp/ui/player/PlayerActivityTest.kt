/*
 * Robolectric tests of the video player activity, which is started with a video key and name as
 * extras. The first test checks the landscape orientation and the events logged under the
 * FirebaseAnalytics tag. It also checks the custom controls, whose play/pause button and seek bar
 * act on the YouTube player taken from the view's fields. Back requests portrait first, and the
 * activity finishes only once the configuration is portrait. The second test passes no key and
 * calls onInitializationFailure directly with two results to reach the dialog and toast paths.
 */
package com.miderix.thebrowapp.ui.player

import android.content.Intent
import android.content.pm.ActivityInfo
import android.widget.ImageView
import android.widget.SeekBar
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.miderix.thebrowapp.AppTestBase
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.views.CustomYoutubePlayer
import com.miderix.thebrowapp.views.PlayerControlsPopupWindow
import com.pelvalia.facecakemanager.field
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

/**
 * Each test builds its own activity from intent(), which always sets the same video name, so the
 * logged play_video event can be matched on it.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest : AppTestBase() {

    /**
     * A null key is still put as an extra, and reading it as a string yields null.
     */
    private fun intent(key: String?) = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java)
        .putExtra("video_key", key).putExtra("video_name", "Meet the brow pencil")

    /** The video of the product screen plays in landscape under its own controls and its playing is logged; back turns to portrait first. */
    @Test
    fun playsTheVideoInLandscape() {
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent("pR2esN1pR1a")).setup()
        val activity = controller.get()
        idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        val logs = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        assertTrue(logs.contains("screen_view {screen_name=video}"))
        assertTrue(logs.any { it.startsWith("play_video") && it.contains("video_name=Meet the brow pencil") })

        // Its own controls: play/pause toggles the player and the button, the seek bar seeks it.
        val playerView = activity.findViewById<CustomYoutubePlayer>(R.id.playerView)
        // The controls pop-up and the YouTube player are read through field from the view's
        // members named controls and player.
        val controls = playerView.field<PlayerControlsPopupWindow>("controls")
        val player = playerView.field<YouTubePlayer>("player")
        val playPause = controls.contentView.findViewById<ImageView>(R.id.playPauseBtn)
        val seekBar = controls.contentView.findViewById<SeekBar>(R.id.seekbar)
        // While playing, the pop-up is shown and the button is enabled and activated. The seek
        // bar's max must equal the player's duration, and its progress must already be past 0.
        assertTrue(controls.isShowing && playPause.isEnabled && playPause.isActivated)
        assertEquals(player.durationMillis, seekBar.max)
        assertTrue(seekBar.progress > 0)
        playPause.performClick()
        idle()
        assertFalse(player.isPlaying || playPause.isActivated)
        // onProgressChanged is called with fromUser true, as a drag would, and must seek the
        // player to 60 000 ms. After play resumes, progress has to pass that point.
        controls.onProgressChanged(seekBar, 60_000, true)
        assertEquals(60_000, player.currentTimeMillis)
        playPause.performClick()
        idle()
        assertTrue(player.isPlaying && playPause.isActivated && seekBar.progress > 60_000)

        // With landscape qualifiers, back only requests portrait and keeps the activity. Once the
        // qualifiers are portrait and the looper runs, the activity finishes.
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
        // SERVICE_MISSING must leave an alert dialog showing, and NETWORK_ERROR must produce the
        // error_player toast.
        activity.onInitializationFailure(null, YouTubeInitializationResult.SERVICE_MISSING)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        activity.onInitializationFailure(null, YouTubeInitializationResult.NETWORK_ERROR)
        assertEquals(activity.getString(R.string.error_player), ShadowToast.getTextOfLatestToast())
    }
}
