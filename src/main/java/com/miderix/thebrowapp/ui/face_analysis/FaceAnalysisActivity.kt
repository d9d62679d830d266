/*
 * Runs a live face-capture screen: an ARCore front-camera session draws the camera image through a
 * GLSurfaceView, and each frame the pose of every tracked face goes to the view model as yaw and
 * pitch. The view model answers with guidance and capture events, which the UI thread turns into
 * guide positions, helper text and a Lottie animation. When that animation ends, prepareForCapture
 * lets the next accepted pose read the frame into a bitmap, pause the session and hand the data to
 * the view model. A completion event then opens AnalyzeImageActivity. A blurred bottom sheet holds
 * the tutorial: dragging it up freezes one camera frame into blurredImage and pauses the GL view,
 * and collapsing it resumes. The two AtomicBoolean flags and the session are shared between the GL
 * thread and the UI thread.
 */
package com.miderix.thebrowapp.ui.face_analysis

import android.animation.Animator
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.content.Intent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import com.miderix.blurview.BlurView
import com.miderix.blurview.BlurViewFacade
import com.miderix.blurview.RenderScriptBlur
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.ARCoreConstants
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.addFragment
import com.miderix.thebrowapp.common.clearFragments
import com.miderix.thebrowapp.common.displayTutorialPopUp
import com.miderix.thebrowapp.common.helpers.AnalyticsEvent
import com.miderix.thebrowapp.common.helpers.DisplayRotationHelper
import com.miderix.thebrowapp.common.helpers.TrackingStateHelper
import com.miderix.thebrowapp.common.helpers.getColorValue
import com.miderix.thebrowapp.common.helpers.getColorValues
import com.miderix.thebrowapp.common.helpers.getDrawable
import com.miderix.thebrowapp.common.helpers.getIntermediateColor
import com.miderix.thebrowapp.common.helpers.getRotationOnAxes
import com.miderix.thebrowapp.common.helpers.getThemeColor
import com.miderix.thebrowapp.common.rendering.BackgroundRenderer
import com.miderix.thebrowapp.ui.base.BaseToolbarActivity
import com.miderix.thebrowapp.ui.dashboard.DashboardActivity
import com.miderix.thebrowapp.ui.face_analysis.tutorial.TutorialAnimationFragment
import com.miderix.thebrowapp.ui.face_analysis.tutorial.TutorialHowToFragment
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.BottomSheetCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_DRAGGING
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
import com.google.ar.core.ArCoreApk
import com.google.ar.core.AugmentedFace
import com.google.ar.core.Camera
import com.google.ar.core.Config
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.CameraNotAvailableException
import com.google.ar.core.exceptions.UnavailableApkTooOldException
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.core.exceptions.UnavailableSdkTooOldException
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.io.IOException
import java.nio.IntBuffer
import java.util.EnumSet
import java.util.concurrent.atomic.AtomicBoolean
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * onDrawFrame, onSurfaceCreated and onSurfaceChanged run on the GL thread, and every other method
 * runs on the main thread. TutorialListener lets the tutorial fragment report its start and end
 * back to this screen.
 */
class FaceAnalysisActivity :
    BaseToolbarActivity<FaceAnalysisViewModel>(R.layout.activity_face_analysis), GLSurfaceView.Renderer,
    TutorialAnimationFragment.TutorialListener {
    /**
     * String resource id, not text. It is passed to screen tracking, close-modal analytics and
     * handleError.
     */
    private val screenName = R.string.analytics_fa_live

    /**
     * Resolved on first use, which happens in setupTutorialSheet after super.onCreate. Toggling
     * isDraggable off while a tutorial popup is up keeps the sheet from opening over it.
     */
    private val bottomSheetBehavior by lazy { BottomSheetBehavior.from(findViewById<BlurView>(R.id.tutorialLayout)) }
    override val viewModel: FaceAnalysisViewModel by viewModel()

    /**
     * Half of the big_margin size, taken as half the guide indicator's size. Guide travel
     * subtracts it so the indicator stays inside its track, and it is also the minimum size of the
     * highlight rects.
     */
    private val halfGuideWidth: Int by lazy { resources.getDimensionPixelSize(R.dimen.big_margin) / 2 }

    /**
     * Arms the delayed tutorial popup. shouldHelp only schedules tutorialRunnable while this is
     * true. It is set by the how-to event, the shouldHelp event and a capture error, and it is
     * cleared on shoot and by tutorialRunnable itself.
     */
    internal var shouldHelpTheHelpless = false
    /**
     * Non-null while the tutorial fragment is shown. It blocks a second showTutorial and
     * suppresses shouldHelp, and tutorialFinished and onPause set it back to null.
     */
    private var tutorialDialog: TutorialAnimationFragment? = null

    companion object {
        /**
         * Each colour array holds three channel values. The alpha comes back separately from
         * getColorValue or getColorValues and is stored in the matching *Alpha field.
         */
        const val COLOR_ARRAY_SIZE = 3

        /**
         * Delay in milliseconds (5 s) before messageRunnable clears the helper text.
         */
        const val TIMEOUT = 5000L
        /**
         * Delay in milliseconds (20 s) before tutorialRunnable shows the tutorial popup.
         */
        const val TUTORIAL_TIMEOUT = 20000L
        private const val TAG = "FaceAnalysisActivity"
    }

    // Initiate member variables
    internal val prepareForCapture = AtomicBoolean(false)
    /**
     * The GL thread reads this every frame. While it is true, onDrawFrame snapshots the frame into
     * blurredImage instead of tracking faces. blurBackground sets it and unblurBackground clears
     * it.
     */
    internal var shouldBlur = AtomicBoolean()
    /**
     * Horizontal middle of pitchTrack in its own x coordinates, set by setCenter.
     */
    private var centerX = 0f
    /**
     * Vertical middle of pitchTrack, measured from the top of yawTrack, set by setCenter.
     */
    private var centerY = 0f
    /**
     * Surface width from onSurfaceChanged. getBitmap uses it, together with mHeight, as the
     * glReadPixels area and buffer size.
     */
    private var mWidth: Int = 0
    private var mHeight: Int = 0
    /**
     * Created in onCreate. Null checks guard the GL callbacks and pause/resume, and each frame it
     * updates the session's display geometry.
     */
    private var displayRotationHelper: DisplayRotationHelper? = null
    /**
     * Fed the camera tracking state each frame to update the keep-screen-on flag.
     */
    private val trackingStateHelper: TrackingStateHelper = TrackingStateHelper(this)
    /**
     * Its texture is created on the GL thread in onSurfaceCreated, and its id is handed to the
     * session before every update.
     */
    private val backgroundRenderer: BackgroundRenderer = BackgroundRenderer()

    /**
     * Colours filled once by setColors and blended by updateSheetColor as the sheet slides.
     */
    private val dragViewCollapsedColor = FloatArray(COLOR_ARRAY_SIZE)
    private val dragViewExpandedColor = FloatArray(COLOR_ARRAY_SIZE)
    private var textCollapsedColor = FloatArray(COLOR_ARRAY_SIZE)
    private var textExpandedColor = FloatArray(COLOR_ARRAY_SIZE)
    private var collapsedBgColor = FloatArray(COLOR_ARRAY_SIZE)
    private var expandedBgColor = FloatArray(COLOR_ARRAY_SIZE)

    /**
     * Alpha values returned by setColors for the overlay colours, used as the end points of the
     * overlay blend.
     */
    private var collapsedBgColorAlpha = 0f
    private var expandedBgColorAlpha = 0f

    /**
     * Alpha values for the text colours, blended the same way as the overlay alphas.
     */
    private var textCollapsedColorAlpha = 0f
    private var textExpandedColorAlpha = 0f

    /**
     * Set in setupTutorialSheet. updateSheetColor sets the overlay colour through it.
     */
    private var blurFacade: BlurViewFacade? = null
    /**
     * Main-thread handler used only for messageRunnable, which clears the helper text. The steady
     * state removes its callbacks so a pending clear does not wipe the new text.
     */
    internal val messageHandler = Handler(Looper.getMainLooper())
    /**
     * Main-thread handler for tutorialRunnable. Callbacks are removed on sheet drag or expand,
     * tutorial start and onPause.
     */
    internal val tutorialHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Stays null until resumeLiveStream creates it, and is reset to null when the camera is
     * unavailable. onDrawFrame and pauseLiveStream skip their work while it is null.
     */
    private var session: Session? = null
    /**
     * Assigned from each frame in onDrawFrame, so reading it before the first drawn frame throws.
     */
    internal lateinit var camera: Camera
    /**
     * Makes requestInstall prompt the user only on the first resume. After an install has been
     * requested, later calls pass false.
     */
    private var installRequested = false

    /**
     * Order matters here: every observer is registered first, and viewModel.shouldShowTutorial is
     * called last, so its showHowTo answer finds an observer ready.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        displayRotationHelper = DisplayRotationHelper(this)

        // True opens the tutorial dialog and arms the delayed help. False goes straight to the
        // live guidance.
        viewModel.showHowTo().observe(this, { showHowTo ->
            if (showHowTo) {
                showTutorial()
                shouldHelpTheHelpless = true
            } else {
                showGuidelines()
            }
        })

        // Only arms the flag. The popup is scheduled at the next shouldHelp call, which happens on
        // resume, on sheet collapse or when the tutorial finishes.
        viewModel.shouldHelp().observe(this, {
            shouldHelpTheHelpless = true
        })

        // The emitted bundle becomes the extras of AnalyzeImageActivity. Its RESULT_OK under
        // REQ_CODE_FINISH is handled in onActivityResult.
        viewModel.faceAnalysisCompleted().observe(this, {
            trackEvent(AnalyticsEvent.FaceAnalysisComplete())
            trackEvent(AnalyticsEvent.FaceAnalysisGuidanceComplete(viewModel.getAnalysisTime()))
            findViewById<TextView>(R.id.helperTxt).text = null

            val intent = Intent(this, AnalyzeImageActivity::class.java)
            intent.putExtras(it)
            startActivityForResult(intent, Constants.REQ_CODE_FINISH)
        })

        viewModel.faceAnalysisError().observe(this, {
            trackEvent(AnalyticsEvent.FaceAnalysisError())
        })

        // Both directions only move the guide and clear its icon. In position also shows
        // inPositionDrawable.
        viewModel.yawGuidance().observe(this, { yawCurrent ->
            yawCurrent.handle(
                onMoveUp = { this.updateYawGuide(it, null) },
                onMoveDown = { this.updateYawGuide(it, null) },
                onInPositionYaw = { this.updateYawGuide(it, inPositionDrawable) }
            )
        })

        // Same pattern on the horizontal track. updatePitchGuide negates progress, so positive
        // values move the guide left.
        viewModel.pitchGuidance().observe(this, { pitchCurrent ->
            pitchCurrent.handle(
                onMoveLeft = { this.updatePitchGuide(it, null) },
                onMoveRight = { this.updatePitchGuide(it, null) },
                onInPositionPitch = { this.updatePitchGuide(it, inPositionDrawable) }
            )
        })

        // Steady starts the guideline animation once, and its end arms prepareForCapture. Error
        // disarms the capture, rewinds the animation and shows the error text for TIMEOUT. Shoot
        // disarms the help and shows the loader.
        viewModel.capture().observe(this, { capturePosition ->
            capturePosition.handle(
                onSteady = {
                    setVisibilityOnViews(View.VISIBLE, findViewById<TextView>(R.id.helperTxt))
                    if (findViewById<LottieAnimationView>(R.id.guidelineView).isAnimating) return@handle

                    messageHandler.removeCallbacksAndMessages(null)
                    findViewById<TextView>(R.id.helperTxt).setText(R.string.face_analysis_correct_position)
                    startAnimation()
                },
                onError = {
                    prepareForCapture.set(false)
                    resetGuidance()

                    shouldHelpTheHelpless = true
                    findViewById<TextView>(R.id.helperTxt).setText(R.string.face_analysis_correct_position_error)
                    setVisibilityOnViews(View.VISIBLE, findViewById<TextView>(R.id.helperTxt))
                    messageHandler.postDelayed(messageRunnable, TIMEOUT)
                },
                onNotInPosition = {
                    if (findViewById<LottieAnimationView>(R.id.guidelineView).isAnimating) {
                        // While the animation is running, leaving position only hides the helper
                        // text; this branch does not cancel the animation.
                        setVisibilityOnViews(View.INVISIBLE, findViewById<TextView>(R.id.helperTxt))
                    } else if (findViewById<LottieAnimationView>(R.id.guidelineView).progress != 0f) {
                        // The animation stopped partway or finished, so it is rewound and the next
                        // steady event can play it from the start.
                        resetGuidance()
                    }
                },
                onShoot = {
                    shouldHelpTheHelpless = false
                    showLoader()
                }
            )
        })

        // Fills the colour arrays before the sheet callback can call updateSheetColor.
        setColors()

        // The end callback arms capture: onDrawFrame passes prepareForCapture to processPosition.
        // Cancel, which resetGuidance triggers, rewinds the animation to its first frame.
        findViewById<LottieAnimationView>(R.id.guidelineView).addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                prepareForCapture.set(true)
            }

            override fun onAnimationCancel(animation: Animator) {
                findViewById<LottieAnimationView>(R.id.guidelineView).progress = 0f
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })

        // Must come after setContentView, which super.onCreate handles here, since it looks up the
        // sheet and blur views.
        setupTutorialSheet()
        // Attaches this activity as the GL renderer, so the GL thread starts calling the surface
        // callbacks.
        setupRenderer()

        // These flags are shared by the two layout listeners. Each listener marks its own view as
        // laid out. canDraw lets just one listener get past the check, once both views have
        // reported a layout, and that listener then sets up both tracks and removes itself.
        val canDrawYaw = AtomicBoolean(false)
        val canDrawPitch = AtomicBoolean(false)
        val canDraw = AtomicBoolean(true)

        findViewById<ImageView>(R.id.yawTrack).viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {

                    canDrawYaw.set(true)
                    if (!canDrawPitch.get() || !canDraw.get()) return
                    canDraw.set(false)

                    // setupYawPitchTrack reads the width, height and position of both tracks, so
                    // it must wait until both have been laid out.
                    setupYawPitchTrack()
                    // Only this listener is removed. The pitch listener stays attached but returns
                    // early from then on, because canDraw is now false.
                    findViewById<ImageView>(R.id.yawTrack).viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        findViewById<View>(R.id.pitchTrack).viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    canDrawPitch.set(true)
                    if (!canDrawYaw.get() || !canDraw.get()) {
                        return
                    }
                    canDraw.set(false)

                    setupYawPitchTrack()
                    // Same as the yaw side: the yaw listener stays attached but is stopped by
                    // canDraw.
                    findViewById<View>(R.id.pitchTrack).viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })

        // Makes the view model emit showHowTo, which picks between the tutorial and the
        // guidelines.
        viewModel.shouldShowTutorial()
    }

    /**
     * Paints yawTrack's background from its full bounds and the yaw highlight. setCenter runs
     * first because the highlight is measured from centerY.
     */
    private fun setupYawTrack() {
        setCenter()
        findViewById<ImageView>(R.id.yawTrack).apply {
            background = this@FaceAnalysisActivity.getDrawable(
                Rect(0, 0, width, height),
                getYawHighlightRect(halfGuideWidth)
            )
        }
    }

    /**
     * Paints pitchTrack's background from its full bounds and the pitch highlight, after
     * refreshing the centre it depends on.
     */
    private fun setupPitchTrack() {
        setCenter()
        findViewById<View>(R.id.pitchTrack).apply {
            background = this@FaceAnalysisActivity.getDrawable(
                Rect(0, 0, width, height),
                getPitchHighlightRect(halfGuideWidth)
            )
        }
    }

    /**
     * Refreshes the centre once, then paints both track backgrounds. Called once, from whichever
     * layout listener sees both tracks laid out.
     */
    private fun setupYawPitchTrack() {
        setCenter()
        findViewById<ImageView>(R.id.yawTrack).apply {
            background = this@FaceAnalysisActivity.getDrawable(
                Rect(0, 0, width, height),
                getYawHighlightRect(halfGuideWidth)
            )
        }
        findViewById<View>(R.id.pitchTrack).apply {
            background = this@FaceAnalysisActivity.getDrawable(
                Rect(0, 0, width, height),
                getPitchHighlightRect(halfGuideWidth)
            )
        }
    }

    /**
     * The view inflated from dashboardTutorialPopUp, cached so later popups reuse it and its click
     * listeners are attached only once.
     */
    private var tutorialPopUp: View? = null

    /**
     * ViewStub.inflate works once, because the stub is removed from its parent when inflated, so
     * later calls show the view it inflated again. The close button turns dragging back on, which
     * showTutorialPopup had turned off.
     */
    private fun setupTutorialStub() {
        // Tracked each time the popup is shown, including reuses.
        trackEvent(AnalyticsEvent.FaceAnalysisTutorialEnforce())
        tutorialPopUp?.let {
            // Reuse path: shows the cached view again and returns before the stub is touched,
            // since the stub can no longer inflate.
            displayTutorialPopUp(findViewById<CoordinatorLayout>(R.id.rootView), it, true)
            return
        }
        val stubLayout = findViewById<ViewStub>(R.id.dashboardTutorialPopUp)
        tutorialPopUp = stubLayout.inflate().apply {
            displayTutorialPopUp(this@FaceAnalysisActivity.findViewById<CoordinatorLayout>(R.id.rootView), this, true)
            // After inflation, setting the stub's visibility is applied to the inflated popup, so
            // this hides it. Close restores the guidance and re-enables dragging.
            findViewById<ImageButton>(R.id.tutorialPopUpCloseBtn).setOnClickListener {
                trackEvent(AnalyticsEvent.CloseModal(screenName))
                showGuidelines()
                stubLayout.visibility = View.GONE
                bottomSheetBehavior.isDraggable = true
                trackEvent(AnalyticsEvent.FaceAnalysisTutorialEnforceDismiss())
            }
            // Dragging stays disabled here; tutorialFinished turns it back on when the tutorial
            // ends.
            findViewById<Button>(R.id.tutorialPopUpCta).setOnClickListener {
                stubLayout.visibility = View.GONE
                showTutorial()
                trackEvent(AnalyticsEvent.FaceAnalysisTutorialEnforcePlay())
            }
        }
    }

    /**
     * A positive progress moves down, over the distance below centerY; a negative one moves up,
     * over centerY. With track height 1000, centerY 400 and halfGuideWidth 20, progress 0.5 gives
     * 0.5 × 580 = 290, and -0.5 gives -0.5 × 380 = -190.
     */
    internal fun updateYawGuide(progress: Float, drawable: Drawable?) {
        val yawMax = if (progress > 0) findViewById<ImageView>(R.id.yawTrack).height - centerY else centerY

        findViewById<ImageView>(R.id.yawGuide).translationY = progress * (yawMax - halfGuideWidth)
        findViewById<ImageView>(R.id.yawGuide).setImageDrawable(drawable)
    }

    /**
     * centerX is half the width, so both sides share one travel. With width 600, centerX 300 and
     * halfGuideWidth 20, progress 0.5 moves the guide to -0.5 × 280 = -140, that is, left.
     */
    internal fun updatePitchGuide(progress: Float, drawable: Drawable?) {
        val pitchMax = findViewById<View>(R.id.pitchTrack).width - centerX

        findViewById<ImageView>(R.id.pitchGuide).translationX = -progress * (pitchMax - halfGuideWidth)
        findViewById<ImageView>(R.id.pitchGuide).setImageDrawable(drawable)
    }

    /**
     * The highlight spans both sides of centerY, each side scaled by the ratio from the view model
     * plus minimumHeight. With height 1000, centerY 400, halfGuideWidth 20, minimumHeight 20 and
     * ratio 0.1, the rect runs from y 342 to y 478.
     */
    private fun getYawHighlightRect(minimumHeight: Int): Rect {
        val percent = viewModel.getRatioFrom(0.02)
        val normalPosHeight = (findViewById<ImageView>(R.id.yawTrack).height - centerY - halfGuideWidth) * percent
        val negativePosHeight = ((centerY - halfGuideWidth) * percent) + minimumHeight
        val topY = (centerY - negativePosHeight).toInt()
        val yawTrackWidth = findViewById<ImageView>(R.id.yawTrack).width
        val bottomY = (centerY + (normalPosHeight + minimumHeight)).toInt()
        return Rect(0, topY, yawTrackWidth, bottomY)
    }

    /**
     * The highlight is symmetric around centerX and spans the full track height. With width 600,
     * centerX 300, minimumWidth 20 and ratio 0.1, showcaseWidth is 280 × 0.1 + 20 = 48, so x runs
     * from 252 to 348.
     */
    private fun getPitchHighlightRect(minimumWidth: Int): Rect {
        val percent = viewModel.getRatioFrom(0.02)
        val showcaseWidth = ((findViewById<View>(R.id.pitchTrack).width - centerX - minimumWidth) * percent) + minimumWidth
        return Rect(
            (centerX - showcaseWidth).toInt(), 0,
            (centerX + showcaseWidth).toInt(), findViewById<View>(R.id.pitchTrack).height
        )
    }

    /**
     * Counterpart of stopScanning. It switches face tracking to MESH3D in the existing session
     * config, shows the guidance views and schedules the helper text to clear.
     */
    private fun showGuidelines() {
        session?.apply {
            configure(config.also { it.augmentedFaceMode = Config.AugmentedFaceMode.MESH3D })
        }
        setVisibilityOnViews(
            View.VISIBLE,
            findViewById<LottieAnimationView>(R.id.guidelineView),
            findViewById<TextView>(R.id.helperTxt),
            findViewById<ImageView>(R.id.yawTrack),
            findViewById<View>(R.id.pitchTrack),
            findViewById<ImageView>(R.id.pitchGuide),
            findViewById<ImageView>(R.id.yawGuide)
        )
        messageHandler.postDelayed(messageRunnable, TIMEOUT)
    }

    /**
     * Posted with TIMEOUT from several places. Any pending run is dropped when steady text is
     * shown and in onPause.
     */
    private val messageRunnable: () -> Unit = {
        findViewById<TextView>(R.id.helperTxt).text = null
    }

    /**
     * Only schedules the popup. Pending posts are removed on sheet drag or expand, tutorial start
     * and pause, so the 20 s wait only completes while the user stays in the live view.
     */
    internal fun shouldHelp() {
        if (shouldHelpTheHelpless && tutorialDialog == null) {
            tutorialHandler.postDelayed(tutorialRunnable, TUTORIAL_TIMEOUT)
        }
    }

    /**
     * Disarms the flag after showing the popup, so it does not reappear until an event arms it
     * again.
     */
    private val tutorialRunnable: () -> Unit = {
        viewModel.additionalHelpShown()
        showTutorialPopup()
        shouldHelpTheHelpless = false
    }

    /**
     * The sheet is locked so it cannot open over the popup, and scanning stops until the user
     * closes the popup or a started tutorial finishes.
     */
    private fun showTutorialPopup() {
        setupTutorialStub()
        bottomSheetBehavior.isDraggable = false
        stopScanning()
    }

    /**
     * Stops scanning before showing the dialog. tutorialFinished undoes both the dialog reference
     * and the stopped state.
     */
    private fun showTutorial() {
        if (tutorialDialog != null) {
            return
        }

        tutorialDialog = TutorialAnimationFragment(this)
        stopScanning()
        tutorialDialog?.show(supportFragmentManager, "tutorial")
    }

    /**
     * Switches the session's face mode to DISABLED and hides all six guidance views.
     * showGuidelines reverses both.
     */
    private fun stopScanning() {
        session?.apply {
            configure(config.also { it.augmentedFaceMode = Config.AugmentedFaceMode.DISABLED })
        }

        setVisibilityOnViews(
            View.INVISIBLE,
            findViewById<LottieAnimationView>(R.id.guidelineView),
            findViewById<TextView>(R.id.helperTxt),
            findViewById<ImageView>(R.id.yawTrack),
            findViewById<View>(R.id.pitchTrack),
            findViewById<ImageView>(R.id.yawGuide),
            findViewById<ImageView>(R.id.pitchGuide)
        )
    }

    /**
     * The centre where the two tracks cross. bottom and top are positions within each view's
     * parent. With pitchTrack bottom 700 and height 100, and yawTrack top 250, centerY = 700 - 50
     * - 250 = 400.
     */
    private fun setCenter() {
        centerX = (findViewById<View>(R.id.pitchTrack).width / 2).toFloat()
        centerY =
            (findViewById<View>(R.id.pitchTrack).bottom - (findViewById<View>(R.id.pitchTrack).height / 2) - findViewById<ImageView>(
                R.id.yawTrack
            ).top).toFloat()
    }

    /**
     * Sets up GLES 2 with 8-bit RGBA and a 16-bit depth buffer. preserveEGLContextOnPause keeps
     * the background texture across pauses, and continuous mode calls onDrawFrame for every frame.
     */
    private fun setupRenderer() {
        findViewById<GLSurfaceView>(R.id.surfaceView).apply {
            preserveEGLContextOnPause = true
            setEGLContextClientVersion(2)
            setEGLConfigChooser(8, 8, 8, 8, 16, 0)
            setRenderer(this@FaceAnalysisActivity)
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
            setWillNotDraw(false)
        }
    }

    private fun setupTutorialSheet() {
        // The blur view is set up on the UI thread, which owns the views; updateSheetColor skips the
        // overlay while blurFacade is null.
        blurFacade =
            findViewById<BlurView>(R.id.tutorialLayout).setupWith(findViewById<ConstraintLayout>(R.id.cameraView))
                .setFrameClearDrawable(window.decorView.background)
                .setBlurAlgorithm(RenderScriptBlur(this))
                .setBlurRadius(20f)
                .setHasFixedTransformationMatrix(false)
                .setBlurAutoUpdate(false)

        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetCallback() {
            // Remembers the previous state so that only the first drag out of collapsed freezes
            // the background.
            private var oldState: Int = STATE_COLLAPSED

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                updateSheetColor(slideOffset)
            }

            // Collapse resets the player, unfreezes the camera and may schedule help. The first
            // drag from collapsed cancels help and freezes the frame. Later drags pause the video,
            // and expanding cancels pending help.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when {
                    newState == STATE_COLLAPSED -> {
                        viewModel.resetPlayer()
                        unblurBackground()
                        shouldHelp()
                    }
                    newState == STATE_DRAGGING && oldState == STATE_COLLAPSED -> {
                        tutorialHandler.removeCallbacksAndMessages(null)
                        viewModel.resetPlayer()
                        blurBackground()
                    }
                    newState == STATE_DRAGGING -> {
                        viewModel.pauseVideo()
                        tutorialHandler.removeCallbacksAndMessages(null)
                    }
                    newState == STATE_EXPANDED -> tutorialHandler.removeCallbacksAndMessages(null)
                }
                oldState = newState
            }
        })
    }

    /**
     * slideOffset is the bottom sheet's: 0 when collapsed and 1 when expanded, so 0.5 gives the
     * colours halfway between.
     */
    internal fun updateSheetColor(slideOffset: Float) {
        val textIntermediateColor = getIntermediateColor(
            textCollapsedColor,
            textExpandedColor,
            textCollapsedColorAlpha,
            textExpandedColorAlpha,
            slideOffset
        )
        // The drag-view colours are blended without alpha values, unlike the text and overlay
        // colours.
        val dragViewIntermediateColor = getIntermediateColor(
            dragViewCollapsedColor,
            dragViewExpandedColor,
            ratio = slideOffset
        )
        viewModel.updateSheetColor(dragViewIntermediateColor, textIntermediateColor)

        blurFacade?.setOverlayColor(
            getIntermediateColor(
                collapsedBgColor,
                expandedBgColor,
                collapsedBgColorAlpha,
                expandedBgColorAlpha,
                slideOffset
            )
        )
    }

    /**
     * Restarts the GL view that the blur snapshot paused, then clears the flag so the next frames
     * track faces again, and drops the frozen bitmap.
     */
    internal fun unblurBackground() {
        findViewById<GLSurfaceView>(R.id.surfaceView).onResume()
        shouldBlur.set(false)
        setVisibilityOnViews(View.GONE, findViewById<ImageView>(R.id.blurredImage))
        findViewById<ImageView>(R.id.blurredImage).setImageDrawable(null)
    }

    /**
     * Shows the image view before the snapshot arrives, then sets shouldBlur so the next drawn
     * frame fills it. Capture is disarmed so no picture is taken while the sheet is open.
     */
    internal fun blurBackground() {
        resetGuidance()
        setVisibilityOnViews(View.VISIBLE, findViewById<ImageView>(R.id.blurredImage))
        shouldBlur.set(true)
        prepareForCapture.set(false)
        findViewById<TextView>(R.id.helperTxt).text = null
    }

    /**
     * Back first collapses an open sheet, and leaves the screen only when it is already collapsed.
     */
    override fun onBackPressed() {
        if (bottomSheetBehavior.state != STATE_COLLAPSED) {
            bottomSheetBehavior.state = STATE_COLLAPSED
        } else {
            super.onBackPressed()
        }
    }

    // Stop the live analysis
    internal fun pauseLiveStream() {
        session?.let {
            displayRotationHelper?.onPause()
            findViewById<GLSurfaceView>(R.id.surfaceView).onPause()
            it.pause()
        }
    }

    /**
     * Reads the collapsed and expanded colours from colour resources and theme attributes. The
     * returned alphas become the end points of updateSheetColor's blends.
     */
    private fun setColors() {
        getColorValue(R.color.fromColorDragBackground, dragViewCollapsedColor)
        getColorValue(R.color.toColorDragBackground, dragViewExpandedColor)
        collapsedBgColorAlpha = getColorValue(R.color.collapsedOverlayColor, collapsedBgColor)
        expandedBgColorAlpha = getColorValue(R.color.expandedOverlayColor, expandedBgColor)

        textCollapsedColorAlpha =
            getColorValues(getThemeColor(R.attr.colorAccent), textCollapsedColor)
        textExpandedColorAlpha =
            getColorValues(getThemeColor(R.attr.textColorSecondary), textExpandedColor)
    }

    /**
     * Resets the analysis timer and resumes the camera. The how-to fragment is added here because
     * onPause clears all fragments.
     */
    override fun onResume() {
        super.onResume()
        trackScreen(screenName)
        viewModel.resetStartTime()
        resumeLiveStream()
        supportFragmentManager.addFragment(R.id.fragmentDetailsContainer, tutorialHowToFragment)
        if (tutorialDialog == null) {
            shouldHelp()
        }
    }

    private val tutorialHowToFragment by lazy { TutorialHowToFragment() }

    private val inPositionDrawable by lazy { ContextCompat.getDrawable(this, R.drawable.ic_guide_in_position) }

    /**
     * Follows the ARCore install flow. If requestInstall returns INSTALL_REQUESTED, this returns
     * without a session and the next resume retries with the prompt turned off. Any failure while
     * creating the session shows a matching message and leaves session null.
     */
    private fun resumeLiveStream() {
        if (session == null) {
            try {
                if (ArCoreApk.getInstance().requestInstall(this, !installRequested) ==
                    ArCoreApk.InstallStatus.INSTALL_REQUESTED
                ) {
                    installRequested = true
                    return
                }

                // A front-camera session, which ARCore needs for augmented faces.
                session =
                    Session(this, EnumSet.of(Session.Feature.FRONT_CAMERA))
                // The session starts with face tracking off. showGuidelines turns it on once the
                // how-to decision is made.
                configureSession()
            } catch (e: Exception) {
                val message = when (e) {
                    is UnavailableArcoreNotInstalledException, is UnavailableUserDeclinedInstallationException -> getString(R.string.arcore_error_install)
                    is UnavailableApkTooOldException, is UnavailableSdkTooOldException -> getString(R.string.arcore_error_update)
                    is UnavailableDeviceNotCompatibleException -> getString(R.string.arcore_error_unsupported)
                    else -> getString(R.string.arcore_error_generic)
                }

                handleError(message, screenName)
                Log.e(TAG, "Exception creating session", e)
            }
        }

        try {
            session?.resume()
        } catch (e: CameraNotAvailableException) {
            // In some cases (such as another camera app launching) the camera may be given to
            // a different app instead. Handle this properly by showing a message and recreate the
            // session at the next iteration.

            handleError(getString(R.string.arcore_error_unavailable), screenName)
            // The session is closed and dropped so the next onResume builds a new one. Until then
            // onDrawFrame does nothing, because session is null.
            session?.close()
            session = null
        }

        // The GL view resumes even without a session; onDrawFrame then only clears the screen.
        findViewById<GLSurfaceView>(R.id.surfaceView).onResume()
        displayRotationHelper?.onResume()
    }

    /**
     * Disarms capture and collapses the sheet before pausing. It then removes pending text and
     * help posts so nothing fires while paused, and drops tutorialDialog so a fresh one can be
     * shown later.
     */
    override fun onPause() {
        prepareForCapture.set(false)
        bottomSheetBehavior.state = STATE_COLLAPSED
        super.onPause()
        resetGuidance()
        supportFragmentManager.clearFragments()
        messageHandler.removeCallbacksAndMessages(null)
        tutorialHandler.removeCallbacksAndMessages(null)
        pauseLiveStream()
        tutorialDialog = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // onPause has already paused the session; closing it frees the camera and native resources.
        session?.close()
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        // Clear screen to notify driver it should not load any pixels from previous frame.
        GLES20.glClearColor(0.1f, 0.1f, 0.1f, 1.0f)

        try {
            /* create the texture and pass it to ARCore session to be filled during update() */
            backgroundRenderer.createOnGlThread(this)
        } catch (e: IOException) {
            // A failure is only logged. Frames will still be drawn with the renderer left as it
            // is.
            Log.e(TAG, "Failed to read an asset file", e)
        }
    }

    /**
     * Stores the surface size for getBitmap, and passes it to the rotation helper to update the
     * session's display geometry.
     */
    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        displayRotationHelper?.onSurfaceChanged(width, height)
        mWidth = width
        mHeight = height
        GLES20.glViewport(0, 0, width, height)
    }

    /**
     * Runs on the GL thread. Each frame binds the camera texture, updates the session, draws the
     * background, and then either snapshots for the blur or checks every tracked face for a
     * capture.
     */
    override fun onDrawFrame(gl: GL10) {
        // Clear Screen and depth buffer so the new frame can be drawn
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        session?.let {
            displayRotationHelper?.updateSessionIfNeeded(it)

            try {
                // The texture id is set before update so ARCore fills that texture with the new
                // camera image.
                it.setCameraTextureName(backgroundRenderer.textureId)
                val frame = it.update()
                camera = frame.camera

                // Fresh matrices each frame, because savePicture passes them on to the view model.
                val projectionMatrix = FloatArray(ARCoreConstants.MATRIX_SIZE)
                camera.getProjectionMatrix(projectionMatrix, ARCoreConstants.PROJECTION_MATRIX_OFFSET, ARCoreConstants.NEAR, ARCoreConstants.FAR)

                val viewMatrix = FloatArray(ARCoreConstants.MATRIX_SIZE)
                camera.getViewMatrix(viewMatrix, 0)

                val colorCorrectionRgba = FloatArray(ARCoreConstants.COLOR_SIZE)
                frame.lightEstimate.getColorCorrection(colorCorrectionRgba, 0)

                // Draw background.
                backgroundRenderer.draw(frame)
                trackingStateHelper.updateKeepScreenOnFlag(
                    camera.trackingState
                )

                // Reads the frame just drawn. The flag is checked again on the UI thread, because
                // unblurBackground may have run in between. Pausing the GL view stops further
                // frames, so only one snapshot is taken.
                if (shouldBlur.get()) {
                    getBitmap {
                        runOnUiThread {
                            if (shouldBlur.get()) {
                                findViewById<ImageView>(R.id.blurredImage).setImageBitmap(it)
                                findViewById<GLSurfaceView>(R.id.surfaceView).onPause()
                            }
                        }
                    }
                } else {
                    // The loop breaks at the first face not in TRACKING state, so faces after it
                    // are not checked in this frame.
                    for (faceMesh in it.getAllTrackables(AugmentedFace::class.java)) {
                        if (faceMesh.trackingState != TrackingState.TRACKING) {
                            break
                        }

                        val (yaw, pitch) = faceMesh.centerPose.getRotationOnAxes()

                        // prepareForCapture is set by the guideline animation's end listener and
                        // cleared on pause, blur, leaving position and the shot. processPosition gets it so
                        // it can decide whether this pose may be captured. A false result skips
                        // the save.
                        if (!viewModel.processPosition(yaw, pitch, prepareForCapture.get())) {
                            continue
                        }

                        // Disarmed at once so no other face in this loop, and no later frame,
                        // triggers a second capture.
                        prepareForCapture.set(false)
                        val translationArray = faceMesh.centerPose.translation
                        val rotationArray = faceMesh.centerPose.rotationQuaternion

                        savePicture(
                            faceMesh, translationArray,
                            rotationArray,
                            projectionMatrix,
                            viewMatrix
                        )
                    }
                }
            } catch (t: Throwable) {
                // Avoid crashing the application due to unhandled exceptions.

                Log.e(
                    TAG,
                    "Exception on the OpenGL thread",
                    t
                )
            } finally {
                // Runs whether or not the frame threw, and leaves depth writes enabled for the
                // next frame.
                GLES20.glDepthMask(true)
            }
        }
    }

    /**
     * Applies one visibility value to any number of views.
     */
    internal fun setVisibilityOnViews(visibility: Int, vararg views: View) {
        for (view in views) {
            view.visibility = visibility
        }
    }

    /**
     * Cancelling fires onAnimationCancel, which also sets progress to 0. The explicit reset covers
     * an animation that was not running.
     */
    internal fun resetGuidance() {
        findViewById<LottieAnimationView>(R.id.guidelineView).cancelAnimation()
        findViewById<LottieAnimationView>(R.id.guidelineView).progress = 0f
    }

    /**
     * The animation's end arms prepareForCapture through the listener set in onCreate.
     */
    internal fun startAnimation() {
        findViewById<LottieAnimationView>(R.id.guidelineView).playAnimation()
    }

    // Create a bitmap for the current frame and pass it to nextAction
    private fun getBitmap(nextAction: ((Bitmap) -> Unit)) {
        // Convert the byte representation of a picture to an integer array
        val bitmapBuffer = IntArray(mWidth * mHeight)
        val intBuffer = IntBuffer.wrap(bitmapBuffer)
        intBuffer.position(0)
        GLES20.glReadPixels(
            0,
            0,
            mWidth,
            mHeight,
            GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE,
            intBuffer
        )
        // GL rows start at the bottom and Bitmap rows at the top, so source row i is written to
        // row mHeight - i - 1. With mHeight 4, row 0 becomes row 3.
        val remappedBuffer = IntArray(mWidth * mHeight)
        for (i in 0 until mHeight) {
            for (j in 0 until mWidth) {
                // glReadPixels fills each int with RGBA bytes, so red sits in the low byte and
                // blue in bits 16–23. This line swaps those two and keeps alpha and green (the
                // mask 0xFF00FF00), giving the ARGB layout that ARGB_8888 expects.
                // For example, 0xFF3366AA becomes 0xFFAA6633.
                val pixel = bitmapBuffer[i * mWidth + j]

                // The alpha and green channels' positions are preserved while the red and blue are swapped
                remappedBuffer[(mHeight - i - 1) * mWidth + j] =
                    (pixel and 0xFF00FF00.toInt()) or ((pixel and 0x000000ff) shl 16) or ((pixel and 0x00ff0000) shr 16)
            }
        }
        // nextAction runs synchronously on the calling thread, so callers must post any view work
        // to the UI thread themselves.
        val bitmap = Bitmap.createBitmap(remappedBuffer, mWidth, mHeight, Bitmap.Config.ARGB_8888)
        nextAction.invoke(bitmap)
    }

    /**
     * Runs on the GL thread. The session pause is posted to the UI thread, while the save is
     * started at once on this thread with the bitmap, the face, its pose and both matrices.
     */
    private fun savePicture(
        faceMesh: AugmentedFace,
        translationArray: FloatArray,
        rotationArray: FloatArray,
        projectionMatrix: FloatArray,
        viewMatrix: FloatArray
    ) {
        getBitmap {
            runOnUiThread {
                // Stop the AR engine so that we don't try processing another picture
                pauseLiveStream()
            }
            // Save the picture
            viewModel.saveImageToCache(
                it,
                faceMesh,
                translationArray,
                rotationArray,
                projectionMatrix,
                viewMatrix
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // REQ_CODE_FINISH matches the request started when analysis completes. If this activity is
        // the task root, the dashboard is opened first so finishing it does not empty the task.
        if (requestCode == Constants.REQ_CODE_FINISH && resultCode == RESULT_OK) {
            if (isTaskRoot) {
                startActivity(Intent(this, DashboardActivity::class.java))
            }

            finish()
        }
    }

    /**
     * A new Config with face tracking off, autofocus, the latest-camera-image update mode and no
     * augmented image database.
     */
    private fun configureSession() {
        Config(session).apply {
            augmentedFaceMode = Config.AugmentedFaceMode.DISABLED
            focusMode = Config.FocusMode.AUTO
            updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE
            augmentedImageDatabase = null
        }.also {
            session?.configure(it)
        }
    }

    /**
     * Gives the base class the coordinator layout as the root view.
     */
    override val rootView: View get() = findViewById<CoordinatorLayout>(R.id.rootView)

    /**
     * Reverses what showTutorial and showTutorialPopup set up: clears the dialog reference,
     * unlocks the sheet, resumes the guidance and may schedule help again.
     */
    override fun tutorialFinished() {
        tutorialDialog = null
        bottomSheetBehavior.isDraggable = true
        showGuidelines()
        shouldHelp()
    }

    /**
     * Cancels any pending popup so it cannot appear over the running tutorial.
     */
    override fun tutorialStarted() {
        tutorialHandler.removeCallbacksAndMessages(null)
    }
}
