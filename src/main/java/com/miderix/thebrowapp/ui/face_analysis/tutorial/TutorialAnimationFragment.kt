/*
 * Plays a full-screen Lottie tutorial animation with an audio track inside a dialog the user
 * cannot cancel, and closes once the animation ends or is cancelled. The audio player is created
 * together with the view and started by the animation's start event. It is paused and resumed with
 * the fragment's onPause and onResume, and released in onDismiss. The skip button only cancels the
 * animation. Both the cancel and end events then call dismiss, so onDismiss is the single place
 * where teardown happens and where tutorialFinished is reported.
 */
package com.miderix.thebrowapp.ui.face_analysis.tutorial

import android.animation.Animator
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout
import androidx.fragment.app.DialogFragment
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.helpers.AnalyticsEvent
import com.miderix.thebrowapp.common.helpers.AnalyticsHelper
import com.miderix.thebrowapp.ui.base.interfaces.AnalyticsEventInterface
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.button.MaterialButton
import org.koin.android.ext.android.inject

/**
 * The listener is told when the tutorial starts (view created) and when it finishes (dialog
 * dismissed), so its calls always come in pairs. A fragment the system recreates, with the
 * no-argument constructor, takes the activity it is attached to as its listener.
 */
class TutorialAnimationFragment() : DialogFragment(),
    AnalyticsEventInterface {

    /**
     * Set by the one-argument constructor, or filled in from the host context in onAttach when it
     * is still null.
     */
    private var listener: TutorialListener? = null

    constructor(listener: TutorialListener) : this() {
        this.listener = listener
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The Elvis operator keeps a listener that was passed in explicitly. The safe cast leaves
        // the field null when the context does not implement the interface, and the callbacks are
        // then skipped.
        listener = listener ?: context as? TutorialListener
    }

    interface TutorialListener {
        fun tutorialStarted()
        fun tutorialFinished()
    }

    private val firebaseAnalytics: AnalyticsHelper by inject()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layout = RelativeLayout(activity).also {
            it.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // Full-screen, transparent, non-cancelable dialog hosting the animation
        return Dialog(requireContext()).also {
            it.requestWindowFeature(Window.FEATURE_NO_TITLE)
            it.setContentView(layout)
            it.setCancelable(false)
            it.setCanceledOnTouchOutside(false)
            it.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            it.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_face_analysis_tutorial, container, false).also {
            // The player is created again each time the view is inflated. MediaPlayer.create
            // returns null when it fails, and the audio calls, pauseTutorial and resumeTutorial
            // are then skipped.
            mediaPlayer = MediaPlayer.create(context, R.raw.face_analysis_tutorial_audio)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listener?.tutorialStarted()
        // Skip only cancels the animation. The onAnimationCancel callback below then dismisses the
        // dialog, so skipping and a natural end share the same teardown.
        requireView().findViewById<MaterialButton>(R.id.skipBtn).setOnClickListener {
            trackEvent(AnalyticsEvent.FaceAnalysisTutorialSkip())
            requireView().findViewById<LottieAnimationView>(R.id.tutorialAnimation)
                .cancelAnimation()
        }
        // Setting this on the DialogFragment also applies to its dialog, which keeps the back
        // button from dismissing the tutorial.
        isCancelable = false
        requireView().findViewById<LottieAnimationView>(R.id.tutorialAnimation).addAnimatorListener(
            object :
                Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {
                    // The dismiss call leads to onDismiss, which stops and releases the audio and
                    // reports tutorialFinished.
                    dismiss()
                }

                override fun onAnimationCancel(animation: Animator) {
                    dismiss()
                }

                override fun onAnimationStart(animation: Animator) {
                    // Starting the audio here ties it to the animation's first frame, so the two
                    // begin together.
                    mediaPlayer?.start()
                }
            }
        )
    }

    /**
     * The field is null before onCreateView and after onDismiss. That null state switches off
     * pauseTutorial and resumeTutorial.
     */
    internal var mediaPlayer: MediaPlayer? = null

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        mediaPlayer?.stop()
        mediaPlayer?.release()
        // The field is cleared so that a later onPause or onResume does not touch a released
        // player.
        mediaPlayer = null
        listener?.tutorialFinished()
    }

    override fun onPause() {
        super.onPause()
        pauseTutorial()
    }

    override fun onResume() {
        super.onResume()
        resumeTutorial()
    }

    /**
     * The animation and the audio are paused together, and only while a player exists.
     */
    private fun pauseTutorial() {
        mediaPlayer?.let {
            requireView().findViewById<LottieAnimationView>(R.id.tutorialAnimation)
                .pauseAnimation()
            it.pause()
        }
    }

    /**
     * This also runs on the first onResume, so the player is started here as well as by
     * onAnimationStart.
     */
    private fun resumeTutorial() {
        mediaPlayer?.let {
            requireView().findViewById<LottieAnimationView>(R.id.tutorialAnimation)
                .resumeAnimation()
            it.start()
        }
    }

    /**
     * Each event is forwarded to the injected analytics helper.
     */
    override fun trackEvent(event: AnalyticsEvent) {
        firebaseAnalytics.trackEvent(event)
    }
}
