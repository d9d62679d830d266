/*
 * Hosts a camera-driven face-mesh view: camera preview frames go through an
 * ExternalTextureConverter into MediapipeFaceMesh, whose output is consumed by the
 * PelvaLiaManager, and the manager's surface views are laid out side by side inside this
 * RelativeLayout. Every constructor runs initialize, which must finish before resume, pause,
 * destroy or any flow collection touches the lateinit fields. On attach, the view collects
 * view-model flows that report download starts, load GLTF models when downloads complete, and turn
 * the active-version answer into either an error or a model load. The PelvaLiaManagerEvents
 * callbacks forward results to the optional status listener, and the recording calls are passed
 * straight to the manager.
 */
package com.pelvalia.facecakemanager

import android.Manifest
import android.app.Activity
import android.content.Context
import android.opengl.EGLContext
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.SurfaceView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.pelvalia.facecakemanager.dependency.DependencyFactory
import com.pelvalia.facecakemanager.extensions.launchIn
import com.pelvalia.facecakemanager.recording.RecordableView
import com.pelvalia.facecakemanager.recording.StopRecordingSource
import com.pelvalia.facecakemanager.snapshot.Snapshot
import com.google.mediapipe.components.CameraHelper
import com.google.mediapipe.components.CameraXPreviewHelper
import com.google.mediapipe.components.ExternalTextureConverter
import com.google.mediapipe.components.PermissionHelper
import com.google.mediapipe.framework.AndroidAssetUtil
import com.google.mediapipe.framework.Compat
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.retryWhen

class FCView : RelativeLayout, PelvaLiaManagerEvents, RecordableView {

    // VM
    internal val pelvaLiaViewModel: PelvaLiaViewModel = DependencyFactory.providePelvaLiaViewModel()

    private lateinit var linearLayout: LinearLayout

    private lateinit var activity: Activity
    private lateinit var eglContext: EGLContext

    // Camera
    private lateinit var converter: ExternalTextureConverter
    private lateinit var cameraHelper: CameraXPreviewHelper
    /**
     * Read only in startCamera, so a new value takes effect the next time the camera is started.
     */
    private var cameraFacing = CameraHelper.CameraFacing.FRONT

    // Renderer
    private lateinit var mediapipeFaceMesh: MediapipeFaceMesh
    /**
     * Every notification goes through a safe call, so while this is null, events are silently
     * dropped.
     */
    private var statusListener: ModelStatusListener? = null

    /**
     * Assigned in initialize; the manager keeps only a WeakReference back to this view as its
     * event listener.
     */
    lateinit var manager: PelvaLiaManager

    /**
     * pause followed by resume makes startCamera build a fresh helper with the new facing, but
     * only if camera permission is already granted.
     */
    private fun setCameraFacing(cameraFacing: CameraHelper.CameraFacing) {
        pause()
        this.cameraFacing = cameraFacing
        resume()
    }

    /**
     * Each constructor casts the context to Activity, so inflating with a non-Activity context
     * throws ClassCastException.
     */
    constructor(context: Context) : super(context) {
        initialize(context as Activity)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize(context as Activity)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initialize(context as Activity)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // These collections are started on every attach to a window, so each attach starts new
        // collectors.
        pelvaLiaViewModel.onDownloadStarted
            .onEach { sku ->
                statusListener?.onDownloadingModel(sku)
            }
            .launchIn(this)

        // distinctUntilChanged skips a repeat of the same SKU list, so identical consecutive
        // completions load the GLTF only once. After an error is reported, collection starts again
        // on the channel that replaced the failed one, so later completions are still loaded.
        flow { emitAll(pelvaLiaViewModel.modelDownloadCompleteFlow) }
            .distinctUntilChanged()
            .onEach { skus ->
                manager.loadGLTF(skus)
            }
            .retryWhen { throwable, _ ->
                statusListener?.onError(
                    manager.managerOptions.SKUs,
                    Exception(throwable)
                )
                // Returning true retries for every throwable with no limit. The listener is given
                // the manager's configured SKUs, not the SKUs whose load failed.
                true
            }
            .launchIn(this)

        // Unlike the download flow, this one has no retry: after catch reports an error with an
        // empty SKU list, collection ends until the next attach.
        pelvaLiaViewModel.activeVersionFlow
            .onEach { payload ->
                val version = payload.version

                // A null version loads nothing and is reported as CannotCheckActiveVersion for the
                // payload's SKUs.
                if (version == null) {
                    val exception = CannotCheckActiveVersion(
                        payload.skus,
                        "You need an active internet connection in order to be able render the latest assets."
                    )
                    statusListener?.onError(payload.skus, exception)
                } else {
                    pelvaLiaViewModel.loadModelFor(payload.skus, activity.assets, version, activity.cacheDir)
                }
            }
            .catch { throwable ->
                statusListener?.onError(emptyList(), Exception(throwable))
            }
            .launchIn(this)
    }

    /**
     * The native asset manager is set up before any MediaPipe component is built. The frame chain
     * is wired backwards here, so that converter, then face mesh, then manager each have a
     * consumer before frames arrive.
     */
    private fun initialize(activity: Activity) {
        this.activity = activity

        AndroidAssetUtil.initializeNativeAssetManager(this.activity)

        eglContext = createEglContext()
        val processingGlContext = Compat.getCurrentNativeEGLContext()

        manager = DependencyFactory.providePelvaLiaManager(this, eglContext)
        manager.eventListener = WeakReference(this)

        mediapipeFaceMesh = MediapipeFaceMesh(this.activity, processingGlContext)
        mediapipeFaceMesh.setConsumer(manager)

        // The request is asynchronous, so the camera is not started here; resume must be called
        // after the permission is granted.
        PermissionHelper.checkAndRequestPermissions(
            this.activity,
            arrayOf(Manifest.permission.CAMERA)
        )

        converter = ExternalTextureConverter(eglContext)
        converter.setFlipY(FLIP_FRAMES_VERTICALLY)
        converter.setConsumer(mediapipeFaceMesh)
    }

    fun resume() {
        if (PermissionHelper.cameraPermissionsGranted(activity)) {
            startCamera()
        }

        manager.resume()
    }

    fun pause() {
        manager.pause()
    }

    /**
     * The converter is closed first, so it stops feeding frames into the face mesh and manager
     * before those close. The EGL context they were built on is destroyed last.
     */
    fun destroy() {
        converter.close()
        mediapipeFaceMesh.close()
        manager.destroy()
        destroyEglContext(eglContext)
    }

    /**
     * Each call replaces the previous LinearLayout entirely.
     */
    internal fun updateLayout(surfaceViews: List<SurfaceView>) {
        if (::linearLayout.isInitialized) {
            // surfaceViews must not be empty. Every view is detached from the old layout before
            // that layout is removed, so each can be added to the new one.
            linearLayout.removeAllViews()
            removeView(linearLayout)
        }

        linearLayout = LinearLayout(activity)
        linearLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        linearLayout.orientation = LinearLayout.HORIZONTAL
        linearLayout.gravity = Gravity.CENTER_VERTICAL

        // layoutRatio is always long side over short side, at least 1. For a 1080x2160 view it is
        // 2.0, and with two surfaces each gets 540 wide by 1080 tall.
        var layoutRatio = width.toDouble() / height
        if (width < height)
            layoutRatio = height.toDouble() / width

        val surfaceWidth = width / surfaceViews.size

        // This will addView the surface views to a linear layout so we keep same positions
        surfaceViews.forEach {
            // A single surface fills the layout, and the computed width and ratio are not used.
            if (surfaceViews.size == 1) {
                it.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            }
            else {
                it.layoutParams = LinearLayout.LayoutParams(surfaceWidth, (surfaceWidth * layoutRatio).toInt())
            }

            linearLayout.addView(it)
        }

        addView(linearLayout)
    }

    /**
     * A new helper is created on every start. The started callback swaps width and height when the
     * camera is rotated, so a 640x480 frame is handed to the converter as 480x640.
     */
    private fun startCamera() {
        cameraHelper = CameraXPreviewHelper()
        cameraHelper.setOnCameraStartedListener { surfaceTexture ->
            val isCameraRotated = cameraHelper.isCameraRotated
            val size = cameraHelper.frameSize

            converter.setSurfaceTextureAndAttachToGLContext(
                surfaceTexture!!,
                if (isCameraRotated) size.height else size.width,
                if (isCameraRotated) size.width else size.height
            )
        }
        cameraHelper.startCamera(activity, cameraFacing, null)
    }

    /**
     * Before the first updateLayout there is nothing to capture, so the snapshot gets onError.
     */
    fun snapshot(snapshot: Snapshot) {
        (if (::linearLayout.isInitialized) linearLayout else null)?.let {
            pelvaLiaViewModel.createSnapshotFrom(
                it,
                this.width,
                this.height,
                snapshot
            )
        } ?: run {
            snapshot.onError()
        }
    }

    override fun setStatusListener(statusListener: ModelStatusListener?) {
        this.statusListener = statusListener
    }

    /**
     * An empty list is reported as NoSKUsException and nothing is fetched.
     */
    override fun onProvide(skus: List<String>) {
        if (skus.isEmpty()) {
            statusListener?.onError(emptyList(), NoSKUsException("We couldn't find a valid SKU"))
            return
        }

        val thread = Thread {
            if (!pelvaLiaViewModel.hasCachedCurrentModelVersion()) {
                activity.runOnUiThread { skus.forEach { statusListener?.onDownloadingModel(it) } }
            }

            pelvaLiaViewModel.getActiveVersionFromRemote(skus)
        }

        thread.start()
        // join blocks the caller until the remote version check finishes. If the caller is the UI
        // thread, the posted download notices run only after join returns.
        thread.join()
    }

    /**
     * Both load callbacks post to the UI thread, so the listener runs on the main thread whichever
     * thread reports the result.
     */
    override fun onLoadFailed(skus: List<String>, withException: Exception) {
        activity.runOnUiThread { statusListener?.onError(skus, withException) }
    }

    override fun onLoadFinished(skus: List<String>) {
        activity.runOnUiThread { statusListener?.onModelReady(skus) }
    }

    override fun onClearCacheRequested(){
        // Clearing is delegated to the view model, using the activity's cache directory.
        pelvaLiaViewModel.clearCache(activity.cacheDir)
    }

    companion object {

        private const val TAG = "FCView"

        // Flips the camera-preview frames vertically before they are sent into the MediaPipe graph.
        // OpenGL assumes the image origin is at the bottom-left corner, whereas MediaPipe usually
        // uses the top-left corner as the image origin.
        private const val FLIP_FRAMES_VERTICALLY = true

        /**
         * Runs once when the class is loaded. If pelvalia_jni fails to load, no OpenCV load is
         * attempted. Any load error is only logged, so construction still proceeds.
         */
        init {
            // Load all native libraries needed by the view, falling back to OpenCV 4 if OpenCV 3 is missing.
            try {
                System.loadLibrary("pelvalia_jni")
                try {
                    System.loadLibrary("opencv_java3")
                } catch (e: java.lang.UnsatisfiedLinkError) {
                    System.loadLibrary("opencv_java4")
                }
            } catch (e: UnsatisfiedLinkError) {
                e.printStackTrace()
                Log.d(TAG, "caught here: ")
            }
        }
    }

    override fun beginVideoRecord(recordingStatusListener : RecordingStatusListener) {
         // Recording is fully delegated to the manager. Stopping always passes USER as the stop
         // source.
         manager.startRecordingVideo(recordingStatusListener)
    }

    override fun endVideoRecording() {
        manager.stopRecordingVideo(StopRecordingSource.USER)
    }
}
