/*
 * Shows a tutorial video in an ExoPlayer PlayerView. Its colours come from a FaceAnalysisViewModel
 * shared with the host activity, and a remote-config flag decides whether a notice text is shown.
 * A fresh player is built and prepared in every onResume and released in every onPause, so a
 * player exists only while the fragment is resumed. Video actions from the shared model pause or
 * rewind that player. The fragment also listens to its own player to track plays and to rewind
 * once playback ends.
 */
package com.miderix.thebrowapp.ui.face_analysis.tutorial

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelStoreOwner
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.helpers.AnalyticsEvent
import com.miderix.thebrowapp.common.helpers.overrideColor
import com.miderix.thebrowapp.common.helpers.overrideLeftDrawableColor
import com.miderix.thebrowapp.ui.base.BaseFragment
import com.miderix.thebrowapp.ui.face_analysis.FaceAnalysisViewModel
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class TutorialHowToFragment :
    BaseFragment<TutorialHowToViewModel>(R.layout.fragment_tutorial_how_to),
    Player.EventListener {

    /**
     * The field is null outside the onResume to onPause window. Every use is null-safe, so actions
     * that arrive while the fragment is paused do nothing.
     */
    private var player: SimpleExoPlayer? = null
    override val viewModel: TutorialHowToViewModel by viewModel()
    /**
     * Scoped to the activity, so the fragment receives the same instance as the other screens that
     * use it.
     */
    private val faceAnalysisViewModel: FaceAnalysisViewModel by sharedViewModel()

    private var screenName: Int = R.string.analytics_fa_how_to

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Of the three branches passed to handle, the first does nothing, the second pauses and
        // the third rewinds.
        faceAnalysisViewModel.videoAction().observe(viewLifecycleOwner, Observer {
            it.handle(
                {
                },
                {
                    pauseVideo()
                },
                {
                    resetPlayer()
                }
            )
        })
        faceAnalysisViewModel.color().observe(
            viewLifecycleOwner,
            Observer { pair ->
                val (backgroundColor, textColor) = pair
                requireView().findViewById<TextView>(R.id.tutorialTitleTxt).setTextColor(textColor)

                requireView().findViewById<TextView>(R.id.tutorialTitleTxt).overrideLeftDrawableColor(textColor)
                requireView().findViewById<View>(R.id.dragView).background.overrideColor(backgroundColor)
            }
        )

        // The flag is read once per view creation, from whatever remote-config values are active
        // at that moment.
        val noticeDisplayed = FirebaseRemoteConfig.getInstance().getBoolean(Constants.CONFIG_COVID_NOTICE)
        requireView().findViewById<TextView>(R.id.covidNoticeTxt).visibility = if (noticeDisplayed) View.VISIBLE else View.GONE
    }

    private fun initializePlayer() {
        // The null check only matters on the first call. Because releasePlayer clears the field,
        // every onResume in practice builds a new player.
        if (player == null) {
            player = SimpleExoPlayer.Builder(requireContext()).build()
        }
        requireView().findViewById<PlayerView>(R.id.playerView).player = player
        player?.addListener(this)
        // The call to prepare starts loading the media. Playback still waits for playWhenReady,
        // which ExoPlayer leaves false by default, so the user starts the video.
        player?.setMediaSource(viewModel.mediaSource)
        player?.prepare()
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // A play event is tracked each time the player reaches STATE_READY while playWhenReady is
        // true, for example after the user taps play.
        if (playWhenReady && playbackState == Player.STATE_READY) {
            trackEvent(AnalyticsEvent.PlayVideo(screenName, getString(R.string.analytics_fa_tutorial)))
        } else if (playbackState == Player.STATE_ENDED) {
            // Once playback ends the player is not playing, so resetPlayer seeks to 0. Showing the
            // controller then gives the user the replay control.
            pauseVideo()
            resetPlayer()
            requireView().findViewById<PlayerView>(R.id.playerView).showController()
        }
    }

    override fun onResume() {
        super.onResume()
        trackScreen(screenName)
        requireView().findViewById<PlayerView>(R.id.playerView).onResume()
        initializePlayer()
    }

    override fun onPause() {
        super.onPause()
        // The player is released before PlayerView.onPause, which mirrors the order used in
        // onResume.
        releasePlayer()
        requireView().findViewById<PlayerView>(R.id.playerView).onPause()
    }

    private fun releasePlayer() {
        player?.apply {
            stop()
            removeListener(this@TutorialHowToFragment)
            release()
        }
        player = null
        // The player is detached from the view so that the view does not keep a released player.
        requireView().findViewById<PlayerView>(R.id.playerView).player = null
    }

    internal fun pauseVideo() {
        player?.pause()
    }

    // Rewinds to the start only while playback is not running
    internal fun resetPlayer() {
        // When there is no player, isPlaying evaluates to null, which is not true. The seek is
        // then attempted, but the safe call does nothing.
        if (player?.isPlaying != true) {
            player?.seekTo(0)
        }
    }
}
