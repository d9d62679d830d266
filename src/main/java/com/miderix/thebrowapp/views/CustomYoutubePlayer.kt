package com.miderix.thebrowapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerView
import com.miderix.thebrowapp.views.PlayerControlsPopupWindow.PlayPauseButtonState

/**
 * A YouTube player view that loads the given video once initialised, reports when playback starts
 * and follows its observed lifecycle: paused on pause, released on destroy. The player is
 * chromeless: [PlayerControlsPopupWindow] over it is its play/pause button and seek bar.
 */
class CustomYoutubePlayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : YouTubePlayerView(context, attrs, defStyleAttr), LifecycleEventObserver {

    private var player: YouTubePlayer? = null
    private var onPlayingAction: () -> Unit = {}
    private val controls = PlayerControlsPopupWindow(context)

    // While playing, the seek bar follows the position every half second.
    private val followProgress = object : Runnable {
        override fun run() {
            val player = player ?: return
            controls.setProgress(player.currentTimeMillis)
            if (player.isPlaying) postDelayed(this, PROGRESS_INTERVAL_MILLIS)
        }
    }

    fun setOnPlaying(action: () -> Unit) {
        onPlayingAction = action
    }

    /**
     * Initialises the player with [devKey] and loads [videoKey], unless the player was restored
     * with its video; [listener] then hears the outcome.
     */
    fun initialize(devKey: String, videoKey: String?, listener: YouTubePlayer.OnInitializedListener) {
        initialize(devKey, object : YouTubePlayer.OnInitializedListener {
            override fun onInitializationSuccess(provider: YouTubePlayer.Provider?, player: YouTubePlayer, wasRestored: Boolean) {
                this@CustomYoutubePlayer.player = player
                player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS)
                showControls(player)
                player.setPlaybackEventListener(object : YouTubePlayer.PlaybackEventListener {
                    override fun onPlaying() {
                        controls.setPlayPauseButtonState(PlayPauseButtonState.PAUSE)
                        removeCallbacks(followProgress)
                        post(followProgress)
                        onPlayingAction()
                    }
                    override fun onPaused() = controls.setPlayPauseButtonState(PlayPauseButtonState.PLAY)
                    override fun onSeekTo(newPositionMillis: Int) = controls.setProgress(newPositionMillis)
                })
                if (!wasRestored) player.loadVideo(videoKey)
                listener.onInitializationSuccess(provider, player, wasRestored)
            }

            override fun onInitializationFailure(provider: YouTubePlayer.Provider?, reason: YouTubeInitializationResult?) {
                listener.onInitializationFailure(provider, reason)
            }
        })
    }

    // The controls stay disabled until the video is loaded and its length known.
    private fun showControls(player: YouTubePlayer) {
        controls.setEnabled(false)
        controls.onPlayClick = { if (player.isPlaying) player.pause() else player.play() }
        controls.seekBarProgressChange = { player.seekToMillis(it) }
        player.setPlayerStateChangeListener(object : YouTubePlayer.PlayerStateChangeListener {
            override fun onLoaded(videoId: String?) {
                controls.setMaxProgress(player.durationMillis)
                controls.setEnabled(true)
            }
        })
        post { if (player === this.player) controls.showAtLocation(this, Gravity.BOTTOM, 0, 0) }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_PAUSE -> player?.pause()
            Lifecycle.Event.ON_DESTROY -> {
                player?.release()
                player = null
                removeCallbacks(followProgress)
                controls.dismiss()
            }
            else -> {}
        }
    }

    private companion object {
        const val PROGRESS_INTERVAL_MILLIS = 500L
    }
}
