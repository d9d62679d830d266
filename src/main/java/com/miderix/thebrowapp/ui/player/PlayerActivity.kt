/*
 * Plays a YouTube video whose key and name come from the launching Intent's extras. The activity
 * supplies its own Lifecycle through a LifecycleRegistry, which it feeds resume, pause, stop and
 * destroy events from its own callbacks so the CustomYoutubePlayer observer receives them. Once
 * the player initializes, the screen is forced to landscape. Back presses first rotate to portrait
 * before leaving. A failed initialization shows the recoverable-error dialog, whose result retries
 * initialization, or a toast otherwise. Analytics records the screen on each resume and a play
 * event when the player reports playing.
 */
package com.miderix.thebrowapp.ui.player

import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.helpers.AnalyticsEvent
import com.miderix.thebrowapp.common.helpers.AnalyticsHelper
import com.miderix.thebrowapp.common.showToastMessage
import com.miderix.thebrowapp.ui.base.interfaces.AnalyticsScreenInterface
import com.miderix.thebrowapp.views.CustomYoutubePlayer
import com.google.android.youtube.player.YouTubeBaseActivity
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import org.koin.android.ext.android.inject

class PlayerActivity : YouTubeBaseActivity(),
    YouTubePlayer.OnInitializedListener,
    AnalyticsScreenInterface,
    LifecycleOwner {

    private val firebaseAnalytics: AnalyticsHelper by inject()
    private val screenName = R.string.analytics_video

    private lateinit var lifecycleRegistry: LifecycleRegistry

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        // The registry has to exist before the observer is added and before getLifecycle can be
        // used; getLifecycle would throw before this lateinit assignment.
        lifecycleRegistry = LifecycleRegistry(this)
        lifecycleRegistry.addObserver(findViewById<CustomYoutubePlayer>(R.id.playerView))

        findViewById<CustomYoutubePlayer>(R.id.playerView).initialize(DEVELOPER_KEY, intent.videoKey(), this)

        // The lambda reads the video name from the intent at playback time, so it is null if the
        // extra is missing.
        findViewById<CustomYoutubePlayer>(R.id.playerView).setOnPlaying { firebaseAnalytics.trackEvent(AnalyticsEvent.PlayVideo(screenName, intent.videoName())) }
    }

    override fun onResume() {
        super.onResume()
        trackScreen(screenName)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        super.onPause()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    }

    override fun onStop() {
        super.onStop()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Initialization is retried whatever the resultCode, as long as the request came from the
        // recovery dialog.
        if (requestCode == RECOVERY_DIALOG_REQUEST)
            findViewById<CustomYoutubePlayer>(R.id.playerView).initialize(DEVELOPER_KEY, intent.videoKey(), this)
    }

    override fun onInitializationSuccess(provider: YouTubePlayer.Provider?, player: YouTubePlayer, wasRestored: Boolean) {
        // Rotation to landscape waits until the player is ready, so a failed load leaves the
        // orientation unchanged.
        requestedOrientation = SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    override fun onInitializationFailure(provider: YouTubePlayer.Provider?, reason: YouTubeInitializationResult?) {
        // A null reason is treated as non-recoverable and ends in the toast.
        if (reason?.isUserRecoverableError == true)
            reason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show()
        else
            showToastMessage(R.string.error_player)
    }

    override fun onBackPressed() {
        // Rotate back to portrait first, then retry once the rotation has settled
        if (resources.configuration.orientation == ORIENTATION_LANDSCAPE) {
            requestedOrientation = SCREEN_ORIENTATION_SENSOR_PORTRAIT
            // If the display still reports landscape after 300 ms, the call posts itself again.
            // For example, landscape becomes portrait, then 300 ms later the orientation is
            // portrait, so super closes the activity.
            Handler(Looper.getMainLooper()).postDelayed({ onBackPressed() }, 300)
        } else {
            super.onBackPressed()
        }
    }

    override fun trackScreen(screenName: Int) {
        firebaseAnalytics.trackScreen(screenName)
    }

    override fun getLifecycle(): Lifecycle = lifecycleRegistry

    companion object {

        private const val DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY"

        /**
         * This request code links the error dialog to the retry in onActivityResult.
         */
        private const val RECOVERY_DIALOG_REQUEST = 1

        /**
         * Returns null when the Intent has no extras or no entry under Constants.VIDEO_KEY.
         */
        internal fun Intent.videoKey(): String? = extras?.getString(Constants.VIDEO_KEY)
        internal fun Intent.videoName(): String? = extras?.getString(Constants.VIDEO_NAME)
    }
}
