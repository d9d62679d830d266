// Stand-in for the YouTube Android Player API's YouTubePlayerView: initialisation always succeeds and gives a player that keeps its video id, play state and position (no video is shown).
package com.google.android.youtube.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.view.ViewGroup

open class YouTubePlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr), YouTubePlayer.Provider {

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The listener is called on the main thread, after this call returns, as the real service does.
     */
    override fun initialize(developerKey: String?, listener: YouTubePlayer.OnInitializedListener?) {
        val player = Player()
        mainHandler.post { listener?.onInitializationSuccess(this, player, false) }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    }

    /**
     * The position runs with the uptime clock while playing. The duration is unknown (0), since
     * there is no video data. Listener callbacks are posted to the main thread.
     */
    private inner class Player : YouTubePlayer {
        var videoId: String? = null
        private var style = YouTubePlayer.PlayerStyle.DEFAULT
        private var stateListener: YouTubePlayer.PlayerStateChangeListener? = null
        private var playbackListener: YouTubePlayer.PlaybackEventListener? = null
        private var positionMillis = 0
        private var playingSince = -1L
        private var started = false

        override val isPlaying: Boolean
            get() = playingSince >= 0

        override val currentTimeMillis: Int
            get() = positionMillis + if (isPlaying) (SystemClock.uptimeMillis() - playingSince).toInt() else 0

        override val durationMillis: Int
            get() = 0

        override fun cueVideo(videoId: String?) {
            load(videoId)
        }

        override fun loadVideo(videoId: String?) {
            if (load(videoId)) play()
        }

        // Returns false (and reports NOT_PLAYABLE) for a missing or blank id.
        private fun load(videoId: String?): Boolean {
            stop()
            this.videoId = videoId
            positionMillis = 0
            started = false
            val listener = stateListener
            if (videoId.isNullOrBlank()) {
                mainHandler.post { listener?.onError(YouTubePlayer.ErrorReason.NOT_PLAYABLE) }
                return false
            }
            mainHandler.post {
                listener?.onLoading()
                listener?.onLoaded(videoId)
            }
            return true
        }

        override fun play() {
            if (isPlaying || videoId.isNullOrBlank()) return
            playingSince = SystemClock.uptimeMillis()
            val firstStart = !started
            started = true
            val state = stateListener
            val playback = playbackListener
            mainHandler.post {
                if (firstStart) state?.onVideoStarted()
                playback?.onPlaying()
            }
        }

        override fun pause() {
            if (!isPlaying) return
            stop()
            val playback = playbackListener
            mainHandler.post { playback?.onPaused() }
        }

        override fun seekToMillis(milliseconds: Int) {
            positionMillis = maxOf(0, milliseconds)
            if (isPlaying) playingSince = SystemClock.uptimeMillis()
            val playback = playbackListener
            mainHandler.post { playback?.onSeekTo(positionMillis) }
        }

        override fun setPlayerStyle(style: YouTubePlayer.PlayerStyle?) {
            this.style = style ?: YouTubePlayer.PlayerStyle.DEFAULT
        }

        override fun setPlayerStateChangeListener(listener: YouTubePlayer.PlayerStateChangeListener?) {
            stateListener = listener
        }

        override fun setPlaybackEventListener(listener: YouTubePlayer.PlaybackEventListener?) {
            playbackListener = listener
        }

        override fun release() {
            stop()
            stateListener = null
            playbackListener = null
        }

        private fun stop() {
            positionMillis = currentTimeMillis
            playingSince = -1
        }
    }
}
