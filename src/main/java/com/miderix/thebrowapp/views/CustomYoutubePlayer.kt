package com.miderix.thebrowapp.views

import android.content.Context
import android.util.AttributeSet
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerView

/**
 * A YouTube player view that loads the given video once initialised, reports when playback starts
 * and follows its observed lifecycle: paused on pause, released on destroy.
 */
class CustomYoutubePlayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : YouTubePlayerView(context, attrs, defStyleAttr), LifecycleEventObserver {

    private var player: YouTubePlayer? = null
    private var onPlayingAction: () -> Unit = {}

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
                player.setPlaybackEventListener(object : YouTubePlayer.PlaybackEventListener {
                    override fun onPlaying() = onPlayingAction()
                    override fun onPaused() {}
                    override fun onStopped() {}
                    override fun onBuffering(isBuffering: Boolean) {}
                    override fun onSeekTo(newPositionMillis: Int) {}
                })
                if (!wasRestored) player.loadVideo(videoKey)
                listener.onInitializationSuccess(provider, player, wasRestored)
            }

            override fun onInitializationFailure(provider: YouTubePlayer.Provider?, reason: YouTubeInitializationResult?) {
                listener.onInitializationFailure(provider, reason)
            }
        })
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_PAUSE -> player?.pause()
            Lifecycle.Event.ON_DESTROY -> {
                player?.release()
                player = null
            }
            else -> {}
        }
    }
}
