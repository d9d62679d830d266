/*
 * Plays the bundled tour video from a raw resource with ExoPlayer, next to a title and message
 * taken from the fragment arguments, and follows play and pause commands from a
 * NickelTourViewModel shared with the host activity. The player is built or reused and prepared in
 * onResume, stopped with its position saved in onPause, and released in onStop. Each resume seeks
 * to currentPosition before playing. A finished video is reported to the view model and rewound to
 * the start.
 */
package com.miderix.thebrowapp.ui.nickel_tour

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.data.NickelTourScreen
import com.miderix.thebrowapp.ui.base.BaseFragment
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.RawResourceDataSource
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class NickelTourVideoFragment : BaseFragment<NickelTourViewModel>(R.layout.fragment_nickel_tour_video),
    Player.EventListener {
    override val viewModel: NickelTourViewModel by sharedViewModel()
    /**
     * Built lazily on first use because requireContext needs the fragment to be attached. The same
     * source is reused by every player created after a release.
     */
    private val mediaSource: MediaSource by lazy {
        val mediaItem = MediaItem.fromUri(RawResourceDataSource.buildRawResourceUri(R.raw.welcome_tour_video))
        val datasource = RawResourceDataSource(requireContext())
        val factory = ProgressiveMediaSource.Factory(DataSource.Factory { datasource })
        factory.createMediaSource(mediaItem)
    }

    private var player: SimpleExoPlayer? = null
    /**
     * The position that the next playVideo seeks to. onPause resets it to 0, so a resume starts
     * from the beginning unless the shouldPlayFromLastPosition signal copies lastPosition into it.
     */
    private var currentPosition: Long = 0
    /**
     * The playback position captured in onPause before the player is stopped.
     */
    private var lastPosition: Long = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        viewModel.shouldPlayFromLastPosition().observe(viewLifecycleOwner, Observer { currentPosition = lastPosition })
        // onReset does nothing, so only play and pause commands change the player here.
        viewModel.videoControl().observe(viewLifecycleOwner, Observer {
            it.handle(
                onPlay = { resumeVideo() },
                onPause = { pauseVideo() },
                onReset = {},
            )
        })

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    private fun initializePlayer() {
        if (player == null) {
            player = SimpleExoPlayer.Builder(requireContext()).build()
        }

        val playerView = requireView().findViewById<PlayerView>(R.id.playerView)
        playerView.player = player

        // setMediaSource and prepare run on every call because onPause's stop(true) resets the
        // player and drops its media.
        player?.run {
            addListener(this@NickelTourVideoFragment)
            setMediaSource(mediaSource)
            prepare()
        }
    }

    /**
     * Only STATE_ENDED is handled. The view model is told the video finished, and then the player
     * is rewound if it is not playing.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        when (playbackState) {
            Player.STATE_ENDED -> {
                viewModel.videoEnded()
                resetPlayer()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val playerView = requireView().findViewById<PlayerView>(R.id.playerView)
        playerView.onResume()
        initializePlayer()
        playVideo()
    }

    override fun onPause() {
        super.onPause()
        // The position must be read before stop(true) resets the player. For example, pausing at
        // 4200 ms stores 4200 in lastPosition while currentPosition becomes 0.
        lastPosition = player?.currentPosition ?: 0L
        currentPosition = 0L
        player?.stop(true)
        val playerView = requireView().findViewById<PlayerView>(R.id.playerView)
        playerView.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val item: NickelTourScreen? = arguments?.getParcelable(Constants.NICKEL_TOUR_SCREEN)
        requireView().findViewById<TextView>(R.id.titleTxt).text = getString(item?.title ?: 0)
        requireView().findViewById<TextView>(R.id.msgTxt).text = getString(item?.description ?: 0)
    }

    override fun onStop() {
        super.onStop()
        releasePlayer()
    }

    /**
     * Release the player
     */
    private fun releasePlayer() {
        player?.run {
            stop()
            removeListener(this@NickelTourVideoFragment)
            release()
        }
        // Clearing both references makes the next initializePlayer build a new player and bind it
        // to the view.
        player = null
        val playerView = requireView().findViewById<PlayerView>(R.id.playerView)
        playerView.player = null
    }

    private fun playVideo() {
        // With a null player the comparison is false, so nothing happens. After a plain pause and
        // resume, currentPosition is 0 and the video restarts.
        if (player?.isPlaying == false) {
            player?.seekTo(currentPosition)
            player?.play()
        }
    }

    internal fun pauseVideo() {
        player?.pause()
    }

    /**
     * Unlike playVideo, this continues from the player's current position without seeking.
     */
    internal fun resumeVideo() {
        if (player?.isPlaying == false) {
            player?.play()
        }
    }

    private fun resetPlayer() {
        // Seeks to 0 only while not playing, so the next play command starts the video over.
        if (player?.isPlaying == false) {
            player?.seekTo(0)
        }
    }
}
