// Stand-in for the YouTube Android Player API's YouTubePlayerView: initialisation always succeeds and gives a player that keeps its video id, play state and position (no video is shown); every video is three minutes long.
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
     * The position runs with the uptime clock while playing, up to the video's length. Listener
     * callbacks are posted to the main thread.
     */
    private inner class Player : YouTubePlayer {
        var videoId: String? = null
        private var stateListener: YouTubePlayer.PlayerStateChangeListener? = null
        private var playbackListener: YouTubePlayer.PlaybackEventListener? = null
        private var positionMillis = 0
        private var playingSince = -1L

        override val isPlaying: Boolean
            get() = playingSince >= 0

        override val currentTimeMillis: Int
            get() = minOf(durationMillis, positionMillis + if (isPlaying) (SystemClock.uptimeMillis() - playingSince).toInt() else 0)

        override val durationMillis: Int
            get() = if (videoId.isNullOrBlank()) 0 else VIDEO_LENGTH_MILLIS

        // A missing or blank id loads nothing.
        override fun loadVideo(videoId: String?) {
            stop()
            this.videoId = videoId
            positionMillis = 0
            if (videoId.isNullOrBlank()) return
            val listener = stateListener
            mainHandler.post { listener?.onLoaded(videoId) }
            play()
        }

        override fun play() {
            if (isPlaying || videoId.isNullOrBlank()) return
            playingSince = SystemClock.uptimeMillis()
            val playback = playbackListener
            mainHandler.post { playback?.onPlaying() }
        }

        override fun pause() {
            if (!isPlaying) return
            stop()
            val playback = playbackListener
            mainHandler.post { playback?.onPaused() }
        }

        override fun seekToMillis(milliseconds: Int) {
            positionMillis = milliseconds.coerceIn(0, durationMillis)
            if (isPlaying) playingSince = SystemClock.uptimeMillis()
            val playback = playbackListener
            mainHandler.post { playback?.onSeekTo(positionMillis) }
        }

        // No video is drawn, so there are no controls of the player's own to hide in any style.
        override fun setPlayerStyle(style: YouTubePlayer.PlayerStyle?) {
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

    private companion object {
        // There is no video data: every video is three minutes long.
        const val VIDEO_LENGTH_MILLIS = 180_000
    }
}
