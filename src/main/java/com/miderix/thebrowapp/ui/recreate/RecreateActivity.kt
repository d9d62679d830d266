/*
 * Runs a front-camera ARCore face-tracking mirror that draws live camera frames on a GLSurfaceView
 * and, when the view model emits its eyebrow toggle, overlays eyebrow outline or stencil models
 * and guide lines on the tracked face. Below the mirror, a horizontal snapping list of substeps
 * stays in step with a stepper tab bar, and a chooser dialog opens related screens. onResume
 * creates the session lazily, then resumes it, then the GL surface; onPause reverses that order;
 * onDestroy closes the session. The UI thread writes selectedGuide and the eye switch state, and
 * the GL thread reads them on every frame in onDrawFrame.
 */
package com.miderix.thebrowapp.ui.recreate

import android.content.Intent
import android.graphics.Color
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.miderix.stepper.StepperNavListener
import com.miderix.stepper.StepperNavigationView
import com.miderix.stepper.TabBubbleItem
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.adapters.StepAdapter
import com.miderix.thebrowapp.common.ARCoreConstants
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.helpers.AnalyticsEvent
import com.miderix.thebrowapp.common.helpers.DisplayRotationHelper
import com.miderix.thebrowapp.common.helpers.TrackingStateHelper
import com.miderix.thebrowapp.common.helpers.getRotationOnAxes
import com.miderix.thebrowapp.common.helpers.math.MathHelper
import com.miderix.thebrowapp.common.openLink
import com.miderix.thebrowapp.common.rendering.BackgroundRenderer
import com.miderix.thebrowapp.common.rendering.LineRenderer
import com.miderix.thebrowapp.common.rendering.ObjectRenderer
import com.miderix.thebrowapp.data.FaceRegion
import com.miderix.thebrowapp.data.getRegion
import com.miderix.thebrowapp.data.model.recreation.StepEnum
import com.miderix.thebrowapp.data.model.recreation.SubstepItem
import com.miderix.thebrowapp.ui.base.BaseToolbarActivity
import com.miderix.thebrowapp.ui.confirmation.capture.CaptureActivity
import com.miderix.thebrowapp.ui.goldenratio.GoldenRatioActivity
import com.miderix.thebrowapp.ui.recreate.products.ProductsActivity
import com.miderix.thebrowapp.ui.recreate.technique.StepByStepActivity
import com.miderix.thebrowapp.views.ChooserFragment
import com.miderix.thebrowapp.views.RoundRadioButton
import com.miderix.thebrowapp.views.divider.VerticalDividerItemDecoration
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.ar.core.ArCoreApk
import com.google.ar.core.AugmentedFace
import com.google.ar.core.Camera
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.CameraNotAvailableException
import com.google.ar.core.exceptions.UnavailableApkTooOldException
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.core.exceptions.UnavailableSdkTooOldException
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException
import java.io.IOException
import java.util.EnumSet
import java.util.concurrent.atomic.AtomicBoolean
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Serves as its own GL renderer and as the listener for the chooser dialog, the substep adapter,
 * the stepper tabs and the guide radio buttons, so all of those callbacks land here.
 */
class RecreateActivity : BaseToolbarActivity<RecreateViewModel>(R.layout.activity_recreate),
    GLSurfaceView.Renderer, ChooserFragment.ChooserClickListener, ChooserFragment.ChooserDismissListener,
    StepAdapter.OnClickListener, StepperNavListener, RoundRadioButton.OnCheckedChangeListener {

    companion object {
        /**
         * Used as the log tag for session and GL-thread errors.
         */
        val TAG: String = RecreateActivity::class.java.simpleName
        /**
         * Added to the forehead y coordinate in face-local space to raise the top of the vertical
         * guide line; a forehead y of 0.06 becomes 0.095.
         */
        const val TOP_OFFSET = 0.035f
        /**
         * Interpolation factor passed to MathHelper.lerp between a start and an end region; with
         * the usual start + t·(end − start) form, start y 0 and end y 0.05 give 0.08, which places
         * the point past the end region.
         */
        const val TOP_RATIO = 1.6f
        /**
         * Largest absolute head pitch at which guides are still drawn: 0.05 or -0.07 pass, while
         * 0.08 hides every overlay for that frame.
         */
        private const val PITCH_OFFSET = 0.07f
    }

    override val viewModel: RecreateViewModel by viewModel()

    /**
     * Stays null until resumeLiveStream builds it, and goes back to null after a camera failure or
     * in onDestroy; onDrawFrame only clears the screen while it is null.
     */
    private var session: Session? = null
    /**
     * Passed inverted to requestInstall, so the install prompt is requested at most once; after
     * that, later resumes only check the result.
     */
    private var installRequested: Boolean = false
    private var chooserFragment: ChooserFragment? = null
    /**
     * Read once on the GL thread in onSurfaceCreated, so it must be true by then or the eyebrow
     * models and the line renderer are never created.
     */
    private var hasEyebrow: Boolean = false
    override val rootView: View get() = findViewById<ConstraintLayout>(R.id.rootView)

    // Augmented Faces
    private val drawRightEyeGuidelines = AtomicBoolean(true)
    private val trackingStateHelper = TrackingStateHelper(this)
    private val backgroundRenderer = BackgroundRenderer()
    /**
     * Reassigned from every frame on the GL thread before any matrix is read from it.
     */
    internal lateinit var camera: Camera
    private val rightEyebrowObj: ObjectRenderer by lazy { ObjectRenderer() }
    private val leftEyebrowObj: ObjectRenderer by lazy { ObjectRenderer() }
    private val rightEyebrowOutlineObj: ObjectRenderer by lazy { ObjectRenderer() }
    private val leftEyebrowOutlineObj: ObjectRenderer by lazy { ObjectRenderer() }
    /**
     * Single reusable 4x4 buffer that each frame overwrites with the chosen forehead region pose
     * before the model matrix is updated.
     */
    private val eyebrowMatrix = FloatArray(16)
    private val lineRenderer: LineRenderer by lazy { LineRenderer() }
    /**
     * Created in onCreate; paused and resumed together with the GL surface and fed surface sizes
     * so the session's display geometry can be updated.
     */
    private var displayRotationHelper: DisplayRotationHelper? = null

    private val screenName = R.string.analytics_recreation_mirror

    /**
     * valueName is the string sent with the guide analytics event.
     */
    enum class Guide(val valueName: String) {
        OUTLINE("outline"), STENCIL("stencil"), OFF("off")
    }

    /**
     * Stays OFF, so no overlay is drawn, until the eyebrow toggle switches it to OUTLINE; after
     * that the radio buttons change it.
     */
    private var selectedGuide = Guide.OFF

    /**
     * Each button is tagged with its Guide, so onCheckedChanged can map a checked id back to the
     * enum without a separate lookup.
     */
    private val guides: List<RoundRadioButton> by lazy {
        mutableListOf<RoundRadioButton>(
            findViewById<RoundRadioButton>(R.id.guide_outline).apply {
                tag = Guide.OUTLINE
            },
            findViewById<RoundRadioButton>(R.id.guide_stencil).apply {
                tag = Guide.STENCIL
            },
            findViewById<RoundRadioButton>(R.id.guide_off).apply {
                tag = Guide.OFF
            }
        )
    }

    /**
     * Assigned in onCreate before the scroll listener and the snap helper use it.
     */
    internal lateinit var linearLayoutManager: LinearLayoutManager

    internal val stepAdapter: StepAdapter by lazy {
        StepAdapter(this, this)
    }

    /**
     * The third Option argument is the action id passed back to onClicked: golden ratio, products,
     * technique, and help, which is added later.
     */
    private val moreOptions: ArrayList<ChooserFragment.Option> by lazy {
        // Kept mutable because the help option is appended when consultations emits; each emission
        // appends another copy of that option.
        ArrayList<ChooserFragment.Option>().apply {
            add(
                ChooserFragment.Option(
                    getString(R.string.recreation_more_golden_ratio),
                    R.drawable.ic_golden_ratio, Constants.GOLDEN_RATIO
                )
            )
            add(
                ChooserFragment.Option(
                    getString(R.string.recreation_more_products),
                    R.drawable.ic_products, Constants.PRODUCTS
                )
            )
            add(
                ChooserFragment.Option(
                    getString(R.string.recreation_more_technique),
                    R.drawable.ic_technique, Constants.TECHNIQUE
                )
            )
        }
    }

    /**
     * Sets up the renderer, widgets and observers; the view model gets the launch intent before
     * its LiveData is observed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        displayRotationHelper = DisplayRotationHelper(this)
        setupRenderer()

        // The switch chooses right (checked) or left eyebrow for every guide.
        findViewById<SwitchCompat>(R.id.eyeSwitch).setOnCheckedChangeListener { _, isChecked ->
            trackEvent(AnalyticsEvent.MirrorEyeToggle())
            // Written here on the UI thread and read by onDrawFrame on the GL thread, hence the
            // atomic.
            drawRightEyeGuidelines.set(isChecked)
        }

        // A new chooser is built on every tap; rendering is paused while it shows, and onDismiss
        // resumes the surface, although the ARCore session keeps running.
        findViewById<View>(R.id.moreBtn).setOnClickListener {
            chooserFragment = ChooserFragment(moreOptions, this, this)
            findViewById<GLSurfaceView>(R.id.surfaceView).onPause()
            chooserFragment?.show(supportFragmentManager, ChooserFragment.TAG)
        }

        // Horizontal list with animations off and a fixed size, so submitting a new list does not
        // animate or re-measure the RecyclerView.
        linearLayoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.stepList).apply {
            layoutManager = linearLayoutManager
            itemAnimator = null

            addItemDecoration(
                VerticalDividerItemDecoration.Builder(this@RecreateActivity)
                    .color(Color.TRANSPARENT)
                    .sizeResId(R.dimen.small_margin)
                    .build()
            )
            adapter = stepAdapter
            setHasFixedSize(true)
        }

        // PagerSnapHelper makes the list snap to one card at a time.
        val snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.stepList))
        findViewById<RecyclerView>(R.id.stepList).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Only once scrolling settles is the snapped card read, its position mapped to a
                // step id, and the stepper moved to that step.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val centerView = snapHelper.findSnapView(linearLayoutManager)
                    if (centerView != null) {
                        val position = linearLayoutManager.getPosition(centerView)
                        val stepId = stepAdapter.getStepIdFor(position)
                        findViewById<StepperNavigationView>(R.id.stepper).goToStep(stepId)
                    }
                }
            }
        })

        // Capture is started for a result under REQ_CODE_FINISH.
        findViewById<FloatingActionButton>(R.id.captureBtn).setOnClickListener {
            val intent = Intent(this, CaptureActivity::class.java)
            startActivityForResult(intent, Constants.REQ_CODE_FINISH)
        }

        viewModel.setData(this.intent)

        // New substeps replace the adapter list, and the adapter is set on the list again.
        viewModel.substeps().observe(this, Observer { steps ->
            stepAdapter.submitList(steps)
            findViewById<RecyclerView>(R.id.stepList).adapter = stepAdapter
        })

        // Each step becomes a tab with its id, title and icon; the nav listener is attached only
        // after the tabs exist, and the stepper becomes visible.
        viewModel.steps().observe(this, Observer { steps ->
            findViewById<StepperNavigationView>(R.id.stepper).apply {
                val stepList =
                    steps.map { step ->
                        TabBubbleItem(
                            step.id,
                            getString(step.titleResId),
                            step.iconResId
                        )
                    }
                setupTabs(stepList)
                visibility = View.VISIBLE
            }
            findViewById<StepperNavigationView>(R.id.stepper).stepperNavListener = this
        })

        // Turns on the eyebrow mode: static tab, eye switch, guide buttons wired to
        // onCheckedChanged, and OUTLINE as the starting guide.
        viewModel.eyebrowToggle().observe(this, Observer {
            hasEyebrow = true
            findViewById<StepperNavigationView>(R.id.stepper).showStaticTab()
            findViewById<SwitchCompat>(R.id.eyeSwitch).visibility = View.VISIBLE
            guides.forEach { guideButton ->
                guideButton.addOnCheckChangeListener(this)
            }
            selectedGuide = Guide.OUTLINE
            findViewById<RoundRadioButton>(R.id.guide_outline).isChecked = true
        })

        // Adds the help entry whose action opens the consultation link in onClicked.
        viewModel.consultations().observe(this, Observer {
            moreOptions.add(
                ChooserFragment.Option(
                    getString(R.string.recreation_more_help),
                    R.drawable.ic_virtual_consultation, Constants.HELP_ME
                )
            )
        })

    }

    /**
     * Keeps the EGL context across pauses so textures created in onSurfaceCreated can survive;
     * requests GLES 2 with an RGBA8888 config, a 16-bit depth buffer and no stencil, and redraws
     * continuously.
     */
    private fun setupRenderer() {
        findViewById<GLSurfaceView>(R.id.surfaceView).apply {
            preserveEGLContextOnPause = true
            // Set up renderer.
            setEGLContextClientVersion(2)
            setEGLConfigChooser(8, 8, 8, 8, 16, 0)
            setRenderer(this@RecreateActivity)
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
            setWillNotDraw(false)
        }
    }

    /**
     * Does nothing when there is no session; otherwise the surface is paused before the session,
     * so the render thread stops calling update before the session pauses.
     */
    private fun pauseLiveStream() {
        session?.run {
            displayRotationHelper?.onPause()
            findViewById<GLSurfaceView>(R.id.surfaceView).onPause()
            pause()
        }
    }

    /**
     * Dismisses any open chooser so it is not left over a paused mirror, then pauses the stream.
     */
    override fun onPause() {
        super.onPause()
        chooserFragment?.dismiss()
        chooserFragment = null
        pauseLiveStream()
    }

    /**
     * Closes the session before the activity is torn down; it is nulled so no later frame uses it.
     */
    override fun onDestroy() {
        session?.close()
        session = null
        super.onDestroy()
    }

    /**
     * Builds the session lazily on the first resume or after a failure. When an ARCore install is
     * requested it returns early, and the next resume retries without prompting again. Creation
     * errors are mapped to a user message, and the session then stays null. The surface and
     * rotation helper are resumed even without a session, so the screen is just cleared.
     */
    private fun resumeLiveStream() {
        if (session == null) {
            var exception: Exception? = null
            var messageId = -1
            try {
                when (ArCoreApk.getInstance().requestInstall(this, !installRequested)) {
                    ArCoreApk.InstallStatus.INSTALL_REQUESTED -> {
                        installRequested = true
                        return
                    }

                    ArCoreApk.InstallStatus.INSTALLED, null -> {
                    }
                }
                // The FRONT_CAMERA feature is required for face tracking on the selfie camera.
                session = Session(this, EnumSet.of<Session.Feature>(Session.Feature.FRONT_CAMERA))
                // Configured before resume so the face mesh mode is active from the first frame.
                configureSession()
            } catch (e: Exception) {
                exception = e
                messageId = when (e) {
                    is UnavailableArcoreNotInstalledException,
                    is UnavailableUserDeclinedInstallationException ->
                        R.string.arcore_error_install

                    is UnavailableApkTooOldException,
                    is UnavailableSdkTooOldException -> R.string.arcore_error_update

                    is UnavailableDeviceNotCompatibleException ->
                        R.string.arcore_error_unsupported

                    else -> R.string.arcore_error_generic
                }
                handleError(getString(messageId), screenName)
                Log.e(TAG, "Exception creating session", exception)
            }
        }
        // If the camera is unavailable, the session is closed and nulled, so the next resume tries
        // to build a new one.
        try {
            session?.resume()
        } catch (e: CameraNotAvailableException) {
            handleError(getString(R.string.arcore_error_unavailable), screenName)
            session?.close()
            session = null
        }

        findViewById<GLSurfaceView>(R.id.surfaceView).onResume()
        displayRotationHelper?.onResume()
    }

    override fun onResume() {
        super.onResume()
        trackScreen(screenName)
        resumeLiveStream()
    }

    /**
     * Runs on the GL thread. The background renderer is always created; the eyebrow meshes are
     * created only in eyebrow mode, loaded twice with the stencil texture and the outline texture.
     * An IOException skips every object after the failing one.
     */
    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        GLES20.glClearColor(0.1f, 0.1f, 0.1f, 1.0f)

        // Prepare the rendering objects.
        try {
            backgroundRenderer.createOnGlThread(/*context=*/this)

            if (hasEyebrow) {
                viewModel.getStencilTextureName().also { texture ->
                    createObject(rightEyebrowObj, "models/right_eyebrow.obj", texture)
                    createObject(leftEyebrowObj, "models/left_eyebrow.obj", texture)
                }
                lineRenderer.createOnGlThread(this)

                viewModel.getOutlineTextureName().also { texture ->
                    createObject(rightEyebrowOutlineObj, "models/right_eyebrow.obj", texture)
                    createObject(leftEyebrowOutlineObj, "models/left_eyebrow.obj", texture)
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, "Failed to read an asset file", e)
        }
    }

    /**
     * Loads a mesh with its texture and sets alpha blending, so transparent texture areas let the
     * camera image show through.
     */
    @Throws(IOException::class)
    private fun createObject(
        objectRenderer: ObjectRenderer,
        objAssetName: String,
        texture: String
    ) {
        objectRenderer.createOnGlThread(this, objAssetName, texture)
        objectRenderer.setMaterialProperties(0.0f, 1.0f, 0.1f, 6.0f)
        objectRenderer.setBlendMode(ObjectRenderer.BlendMode.AlphaBlending)
    }

    /**
     * The rotation helper records the new size, which onDrawFrame later passes to the session.
     */
    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        displayRotationHelper?.onSurfaceChanged(width, height)
        GLES20.glViewport(0, 0, width, height)
    }

    /**
     * Each frame clears the buffers, updates the session, draws the camera background, then draws
     * overlays for tracked faces. Any error is logged and only that frame is lost; the finally
     * block restores depth writes.
     */
    override fun onDrawFrame(gl: GL10) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

        if (session == null) {
            return
        }
        session?.run {
            try {
                // Notify ARCore session that the view size changed so that the perspective matrix
                // and the video background can be properly adjusted.
                displayRotationHelper?.updateSessionIfNeeded(this)
                // The session writes camera images into the background renderer's texture, so this
                // must be set before update.
                setCameraTextureName(backgroundRenderer.textureId)

                // Obtain the current frame from ARSession.
                val frame = update()
                this@RecreateActivity.camera = frame.camera

                // Get projection matrix.
                val projmtx = FloatArray(ARCoreConstants.MATRIX_SIZE)
                camera.getProjectionMatrix(projmtx, ARCoreConstants.PROJECTION_MATRIX_OFFSET, ARCoreConstants.NEAR, ARCoreConstants.FAR)
                // Get camera matrix and draw.
                val viewmtx = FloatArray(ARCoreConstants.MATRIX_SIZE)
                camera.getViewMatrix(viewmtx, 0)

                // Compute lighting from average intensity of the image.
                val colorCorrectionRgba = FloatArray(4)
                // The lighting correction from this frame is passed to every eyebrow model draw.
                frame.lightEstimate.getColorCorrection(colorCorrectionRgba, 0)

                // Draw background.
                backgroundRenderer.draw(frame)

                // Keep the screen unlocked while tracking, but allow it to lock when tracking stops.
                trackingStateHelper.updateKeepScreenOnFlag(camera.trackingState)

                // The loop stops at the first face that is not tracking, so any faces after it are
                // skipped for that frame.
                val faces = getAllTrackables(AugmentedFace::class.java)
                for (face in faces) {
                    if (face.trackingState != TrackingState.TRACKING) {
                        break
                    }
                    // Overlays are drawn without writing depth so they do not hide one another;
                    // the finally block turns depth writes back on.
                    GLES20.glDepthMask(false)
                    val centerPose = face.centerPose
                    // The second element of the returned triple is used as the pitch.
                    val eulerAngles = centerPose.getRotationOnAxes()
                    // Guides are drawn only while the head pitch is close to zero
                    val pitch = eulerAngles.second
                    if (userIsInPosition(pitch)) {
                        when (selectedGuide) {
                            Guide.OUTLINE -> {
                                // The right forehead pose and mesh are used when the switch is on,
                                // the left ones otherwise; both write into the shared
                                // eyebrowMatrix.
                                val eyebrow = if (drawRightEyeGuidelines.get()) {
                                    face.getRegionPose(AugmentedFace.RegionType.FOREHEAD_RIGHT)
                                        .toMatrix(eyebrowMatrix, 0)
                                    rightEyebrowOutlineObj
                                } else {
                                    face.getRegionPose(AugmentedFace.RegionType.FOREHEAD_LEFT)
                                        .toMatrix(eyebrowMatrix, 0)
                                    leftEyebrowOutlineObj
                                }
                                eyebrow.apply {
                                    // The region pose is used as the model matrix at scale 1.
                                    updateModelMatrix(eyebrowMatrix, 1f)
                                    draw(viewmtx, projmtx, colorCorrectionRgba)
                                }
                            }
                            // The stencil guide also hands guide lines for the chosen side to the
                            // line renderer, then draws the solid eyebrow mesh.
                            Guide.STENCIL -> {
                                val eyebrow = if (drawRightEyeGuidelines.get()) {
                                    drawGuidelines(
                                        face,
                                        FaceRegion.RIGHT_OUTER_NOSTRIL,
                                        FaceRegion.RIGHT_EYE_LOWER_LASH_LINE,
                                        FaceRegion.RIGHT_EYE,
                                        FaceRegion.RIGHT_MIDDLE_NOSTRIL,
                                        viewmtx,
                                        projmtx
                                    )
                                    face.getRegionPose(AugmentedFace.RegionType.FOREHEAD_RIGHT)
                                        .toMatrix(eyebrowMatrix, 0)
                                    rightEyebrowObj
                                } else {
                                    drawGuidelines(
                                        face,
                                        FaceRegion.LEFT_OUTER_NOSTRIL,
                                        FaceRegion.LEFT_EYE_LOWER_LASH_LINE,
                                        FaceRegion.LEFT_EYE,
                                        FaceRegion.LEFT_MIDDLE_NOSTRIL,
                                        viewmtx,
                                        projmtx
                                    )
                                    face.getRegionPose(AugmentedFace.RegionType.FOREHEAD_LEFT)
                                        .toMatrix(eyebrowMatrix, 0)
                                    leftEyebrowObj
                                }
                                eyebrow.apply {
                                    updateModelMatrix(eyebrowMatrix, 1f)
                                    draw(viewmtx, projmtx, colorCorrectionRgba)
                                }
                            }
                            else -> {

                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                // Catches everything so a bad frame cannot end the GL thread.
                Log.e(TAG, "Exception on the OpenGL thread", t)
            } finally {
                GLES20.glDepthMask(true)
            }
        }
    }

    /**
     * For example, a pitch of 0.05 gives true and -0.1 gives false.
     */
    private fun userIsInPosition(pitch: Double): Boolean = abs(pitch) <= PITCH_OFFSET

    /**
     * Builds three guide lines: outer nostril toward the lower lash line, extended by TOP_RATIO;
     * nose tip toward the eye, extended the same way; and a vertical line from the middle nostril
     * up to the forehead. The two region arguments for the middle lines are passed here in the
     * order eye, then nostril.
     */
    private fun drawGuidelines(
        face: AugmentedFace,
        startRegion: FaceRegion,
        endRegion: FaceRegion,
        middleEndRegion: FaceRegion,
        middleStartRegion: FaceRegion,
        viewMatrix: FloatArray,
        projectionMatrix: FloatArray
    ) {
        drawLineBetweenRegions(face, startRegion, endRegion, viewMatrix, projectionMatrix)
        drawLineBetweenRegions(
            face,
            FaceRegion.NOSE_TIP,
            middleEndRegion,
            viewMatrix,
            projectionMatrix
        )
        // Region points are in face-local space and are turned into world positions in
        // drawLineBetweenPoints.
        val middleStart = face.getRegion(middleStartRegion)
        drawLineBetweenPoints(
            face,
            middleStart,
            face.getRegion(FaceRegion.FOREHEAD).also {
                // The forehead point takes the nostril's x so the line runs vertically in face
                // space, and its y is raised by TOP_OFFSET.
                it[0] = middleStart[0]
                it[1] += TOP_OFFSET
            },
            viewMatrix,
            projectionMatrix
        )
    }

    /**
     * The line starts at the start region and ends at the point lerped with TOP_RATIO, not at the
     * end region itself.
     */
    private fun drawLineBetweenRegions(
        face: AugmentedFace,
        startRegion: FaceRegion,
        endRegion: FaceRegion,
        viewMatrix: FloatArray,
        projectionMatrix: FloatArray
    ) {
        val start = face.getRegion(startRegion)
        val end = face.getRegion(endRegion)

        // Lerp through a ratio of the points from Nostril to Eye and find an eyebrow point
        val topOfEyebrow = MathHelper.lerp(start, end, TOP_RATIO)
        drawLineBetweenPoints(face, start, topOfEyebrow, viewMatrix, projectionMatrix)
    }

    private fun drawLineBetweenPoints(
        face: AugmentedFace,
        start: FloatArray,
        end: FloatArray,
        viewMatrix: FloatArray,
        projectionMatrix: FloatArray
    ) {
        // transformPoint maps each face-local point through the face center pose into world space,
        // and makeTranslation wraps it as a pose.
        val startPose = Pose.makeTranslation(face.centerPose.transformPoint(start))
        val endPose = Pose.makeTranslation(face.centerPose.transformPoint(end))
        drawLine(startPose, endPose, viewMatrix, projectionMatrix)
    }

    private fun drawLine(
        start: Pose,
        end: Pose,
        viewMatrix: FloatArray,
        projectionMatrix: FloatArray
    ) {
        // Only the two world-space translations and the current matrices are handed to the line
        // renderer.
        lineRenderer.setVerts(
            start.tx(), start.ty(), start.tz(),
            end.tx(), end.ty(), end.tz(),
            viewMatrix, projectionMatrix
        )
    }

    /**
     * MESH3D is needed for AugmentedFace trackables to appear. LATEST_CAMERA_IMAGE lets update
     * return the newest image without blocking the GL thread. No image database is used.
     */
    private fun configureSession() {
        session?.run {
            val config = com.google.ar.core.Config(this)
            config.augmentedFaceMode = com.google.ar.core.Config.AugmentedFaceMode.MESH3D
            config.focusMode = com.google.ar.core.Config.FocusMode.AUTO
            config.updateMode = com.google.ar.core.Config.UpdateMode.LATEST_CAMERA_IMAGE
            config.augmentedImageDatabase = null
            configure(config)
        }
    }

    /**
     * Passes the technique's product ids to the products screen.
     */
    private fun getProductsIntent(): Intent {
        return Intent(this, ProductsActivity::class.java).also {
            it.putExtra(
                Constants.PRODUCT_IDS,
                viewModel.techniqueProductIds
            )
        }
    }

    /**
     * Every option carries an Int action, which is why the cast is made. HELP_ME opens the
     * consultation link, if one has been loaded, and starts no activity. Unknown actions open the
     * technique screen without a technique id.
     */
    override fun onClicked(action: Any) {
        chooserFragment?.dismiss()
        val intent = when (action as Int) {
            Constants.GOLDEN_RATIO -> Intent(this, GoldenRatioActivity::class.java)
            Constants.PRODUCTS -> getProductsIntent()
            Constants.TECHNIQUE -> Intent(this, StepByStepActivity::class.java).also {
                it.putExtra(Constants.TECHNIQUE_ID, viewModel.techniqueId)
            }
            Constants.HELP_ME -> {
                trackEvent(AnalyticsEvent.MirrorSupport())
                viewModel.consultations().value?.let {
                    openLink(it.url)
                }
                return@onClicked
            }
            else -> Intent(this, StepByStepActivity::class.java)
        }
        startActivity(intent)
    }

    /**
     * Undoes the surface pause made when the chooser was opened.
     */
    override fun onDismiss() {
        // Resume rendering once the dialog is dismissed
        findViewById<GLSurfaceView>(R.id.surfaceView).onResume()
    }

    /**
     * Logs the tap, then opens the technique screen at this substep using the technique, parent
     * step and substep ids.
     */
    override fun onStepClicked(step: SubstepItem) {
        val stepName = StepEnum.getStep(step.parentStepId)
        val productName = step.product?.name
        trackEvent(AnalyticsEvent.MirrorTechniqueItemClick(stepName.name, step.index, productName))
        startActivity(Intent(this, StepByStepActivity::class.java).apply {
            putExtra(Constants.TECHNIQUE_ID, viewModel.techniqueId)
            putExtra(Constants.STEP_ID, step.parentStepId)
            putExtra(Constants.SUBSTEP_ID, step.substep.id)
        })
    }

    /**
     * Leaving the static tab brings the list back and hides the guide buttons; the list then
     * scrolls to the first substep of the chosen step.
     */
    override fun onStepChanged(step: Int) {
        if (findViewById<RecyclerView>(R.id.stepList).visibility == View.GONE) {
            findViewById<RecyclerView>(R.id.stepList).visibility = View.VISIBLE
            findViewById<Group>(R.id.guideToggle).visibility = View.GONE
        }
        trackEvent(AnalyticsEvent.MirrorStepClick())
        findViewById<RecyclerView>(R.id.stepList).smoothScrollToPosition(
            stepAdapter.findFirstSubstepFrom(
                step
            )
        )
    }

    /**
     * The static tab swaps the substep list for the guide buttons.
     */
    override fun onStaticSelected() {
        findViewById<RecyclerView>(R.id.stepList).visibility = View.GONE
        findViewById<Group>(R.id.guideToggle).visibility = View.VISIBLE
    }

    /**
     * Makes the buttons exclusive: every button except the one with the given id is unchecked, and
     * the matching tag becomes the guide. If no id matches, all are unchecked and the guide stays
     * unchanged. The eye switch is hidden for OFF.
     */
    override fun onCheckedChanged(id: Int) {
        guides.forEach { guideButton ->
            if (guideButton.id != id) {
                guideButton.isChecked = false
            } else {
                selectedGuide = guideButton.tag as Guide
            }
        }
        trackEvent(AnalyticsEvent.MirrorGuide(selectedGuide.valueName))
        findViewById<SwitchCompat>(R.id.eyeSwitch).visibility =
            if (selectedGuide == Guide.OFF) View.GONE else View.VISIBLE
    }

    /**
     * Reaching the end of the stepper triggers nothing here.
     */
    override fun onCompleted() {
    }
}
