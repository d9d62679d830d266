// Stand-in for the YouTube Android Player API's YouTubePlayer: the player interface and its listener interfaces.
package com.google.android.youtube.player

/**
 * Declares only part of the real API: fewer methods, listener callbacks and player styles than the
 * library provides.
 */
interface YouTubePlayer {

    interface Provider {
        fun initialize(developerKey: String?, listener: OnInitializedListener?)
    }

    interface OnInitializedListener {
        fun onInitializationSuccess(provider: Provider?, player: YouTubePlayer, wasRestored: Boolean)
        fun onInitializationFailure(provider: Provider?, reason: YouTubeInitializationResult?)
    }

    interface PlayerStateChangeListener {
        fun onLoaded(videoId: String?)
    }

    interface PlaybackEventListener {
        fun onPlaying()
        fun onPaused()
        fun onSeekTo(newPositionMillis: Int)
    }

    enum class PlayerStyle {
        CHROMELESS
    }

    val isPlaying: Boolean
    val currentTimeMillis: Int
    val durationMillis: Int

    fun loadVideo(videoId: String?)
    fun play()
    fun pause()
    fun seekToMillis(milliseconds: Int)
    fun setPlayerStyle(style: PlayerStyle?)
    fun setPlayerStateChangeListener(listener: PlayerStateChangeListener?)
    fun setPlaybackEventListener(listener: PlaybackEventListener?)
    fun release()
}
