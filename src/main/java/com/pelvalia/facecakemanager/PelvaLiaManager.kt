/*
 * Renders face-effect meshes over live camera frames with Filament, using one shared engine,
 * camera, shader loader and background image and one Filament per SurfaceView, and records the
 * result to an MP4 file. Camera frames enter through onNewFrameAndMaybeMesh, which reads each
 * frame back once and hands it with the optional mesh to every Filament, while a self-reposting
 * Choreographer callback renders every Filament on each vsync between resume and pause or destroy.
 * SKUs are accepted only after validateBundle succeeds, and onSet resizes the Filament list to one
 * entry per SKU. Recording points a MediaRecorder surface at side-by-side viewports through a
 * Mirror shared by at most two Filaments.
 */
package com.pelvalia.facecakemanager

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.res.AssetManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.opengl.EGLContext
import android.view.Choreographer
import android.view.SurfaceView
import com.pelvalia.facecakemanager.dependency.DependencyFactory
import com.pelvalia.facecakemanager.faceeffect.BackgroundImage
import com.pelvalia.facecakemanager.gltf.UbershaderLoader
import com.pelvalia.facecakemanager.licensing.FCEnvironment
import com.pelvalia.facecakemanager.licensing.LicenseChecker
import com.pelvalia.facecakemanager.licensing.ValidationResult
import com.pelvalia.facecakemanager.models.PelvaLiaManagerOptions
import com.pelvalia.facecakemanager.models.PelvaLiaManagerOptionsChanged
import com.pelvalia.facecakemanager.models.FilamentConfig
import com.pelvalia.facecakemanager.recording.Mirror
import com.pelvalia.facecakemanager.recording.RecordingError
import com.pelvalia.facecakemanager.recording.RecordingFailure
import com.pelvalia.facecakemanager.recording.RecordingSuccess
import com.pelvalia.facecakemanager.recording.StopRecordingSource
import com.google.android.filament.Camera
import com.google.android.filament.Engine
import com.google.android.filament.Viewport
import com.google.android.filament.utils.Utils
import com.google.mediapipe.components.PermissionHelper
import com.google.mediapipe.framework.TextureFrame
import java.io.File
import java.lang.ref.WeakReference
import java.nio.ByteBuffer

/**
 * Flow that is used to load meshes into the viewer.
 *
 *  1) Call [validateBundle] to validate the license.
 *  2) If the validation is successful call [onSet] with the SKUs to render.
 *
 */
class PelvaLiaManager internal constructor(
    private val fcView: FCView,
    eglContext: EGLContext
) : FaceFrameMeshConsumer, PelvaLiaManagerOptionsChanged, MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {

    // Loads Filament's native libraries.
    companion object {
        /**
         * Runs when the class is first loaded, so the Filament libraries are ready before the
         * constructor creates the Engine.
         */
        init {
            Utils.init()
        }
    }

    /**
     * Held weakly so this manager does not keep the listener alive; every event goes through
     * ?.get()?., so events are silently dropped once the listener is collected.
     */
    internal var eventListener: WeakReference<PelvaLiaManagerEvents>? = null

    // Frames are dropped while the engine is not alive.
    private var isFilamentEngineAlive: Boolean = false

    // SKUs are only rendered after a valid license has been validated.
    private var isValidLicense: Boolean = false

    /**
     * Parallel to surfaceViews: Filament i draws into SurfaceView i, and every add or remove
     * touches both lists at the same index.
     */
    private val filaments = mutableListOf<Filament>()
    private val surfaceViews = mutableListOf<SurfaceView>()

    /**
     * Created on first use, which is pause, resume, destroy or the first frame;
     * Choreographer.getInstance returns the instance of the calling thread, so that thread needs a
     * Looper.
     */
    private val choreographer: Choreographer by lazy { Choreographer.getInstance() }
    private val licenseChecker: LicenseChecker by lazy { DependencyFactory.provideLicenseChecker() }

    /**
     * The init block registers this manager as the options' change listener.
     */
    var managerOptions = PelvaLiaManagerOptions()

    // RTE Properties
    private var mediaRecorder = MediaRecorder()
    /**
     * Set to true only after the recorder has started and the mirror is attached;
     * stopRecordingVideo and onError clear it.
     */
    private var isRecording = false
    /**
     * Kept so stop and error handling can detach the recorder's surface from the Filaments.
     */
    private var recordingMirror: Mirror? = null
    private var recordingListener: RecordingStatusListener? = null

    // Resources shared by all filaments
    private val sharedEngine: Engine
    /**
     * The loader and camera are created from sharedEngine, so they must be destroyed before it.
     */
    private val sharedShaderLoader: UbershaderLoader
    private val sharedCamera: Camera
    private val sharedBackgroundImage: BackgroundImage

    /**
     * Builds the shared resources first, then one SurfaceView with its Filament; the first view
     * must exist before reinitializeFilaments, because readAsset opens assets through
     * surfaceViews[0].
     */
    init {

        val context = fcView.context
        val surfaceView = SurfaceView(context)

        // A single engine and camera are shared by all filaments.
        sharedEngine = Engine.create(eglContext)
        sharedShaderLoader = UbershaderLoader(sharedEngine, fcView.context.assets)
        sharedCamera = sharedEngine.createCamera()

        // Takes the EGL context, not the Filament engine.
        sharedBackgroundImage = BackgroundImage(eglContext)

        val filament = Filament(
            surfaceView,
            sharedEngine,
            sharedCamera
        )

        surfaceViews.add(surfaceView)
        filaments.add(filament)

        fcView.updateLayout(surfaceViews)


        reinitializeFilaments()

        // A weak reference, so the options object does not keep this manager alive.
        managerOptions.managerOptionsChangedListener = WeakReference(this)
    }

    /**
     * Reads the IBL file once and wraps the same bytes in a fresh ByteBuffer for each Filament, so
     * one Filament reading its buffer does not move another's position; it reloads into every
     * Filament, including ones already set up.
     */
    private fun reinitializeFilaments() {

        val env = "antwerp"

        // With env "antwerp" this opens "envs/antwerp/antwerp_ibl.ktx".
        val skyboxBuffer = readAsset("envs/$env/$env" + "_ibl.ktx")

        for (filament in filaments) {
            // Load the IBL KTX files into the engine. This provides environment mapping, reflections
            // and light.
            filament.loadIndirectLight(ByteBuffer.wrap(skyboxBuffer))
        }
    }

    /**
     * Resizes both lists to one entry per SKU and returns whether the count changed. Example: one
     * view and three SKUs adds Filaments at indexes 1 and 2 and returns true; three views and one
     * SKU destroys indexes 2 then 1. An empty SKU list returns false and leaves every view in
     * place, so the list never drops to zero.
     */
    private fun addOrRemoveSurfaceViewIfNecessary(engine: Engine, camera: Camera, providedSkus: List<String>): Boolean {
        if(providedSkus.count() == 0) {
            return false
        } else if(providedSkus.count() > surfaceViews.count()) {

            // New Filaments share the engine and camera passed in, which onSet supplies as the
            // shared ones.
            for(i in surfaceViews.count() until providedSkus.count()) {
                val newSurface = SurfaceView(fcView.context)
                surfaceViews.add(newSurface)
                filaments.add(Filament(surfaceViews[i], engine, camera))
            }
            return true
        } else if (providedSkus.count() < surfaceViews.count()) {

            // Remove from the end so the remaining indices stay valid.
            for(i in surfaceViews.count() - 1 downTo providedSkus.count()) {
                // Destroyed before it leaves the list, since nothing holds it afterwards.
                filaments[i].destroy()
                filaments.removeAt(i)
                surfaceViews.removeAt(i)
            }
            return true
        }

        return false
    }


    /**
     * Validates the license and enables rendering if it is valid.
     *
     * @param assetManager
     * @param applicationId
     */
    fun validateBundle(assetManager: AssetManager, applicationId: String) : ValidationResult {

        // Overwritten on every call, so a later failing check turns SKU rendering off again.
        val validationResult = licenseChecker.check(assetManager, applicationId)
        isValidLicense = validationResult == ValidationResult.SUCCESS

        return validationResult
    }

    /** Configure the pelvalia environment by changing the platform variant. */
    fun setPlatform(environment: FCEnvironment) {
        // Stored on DependencyFactory rather than on this manager, so it is seen by every reader
        // of that factory.
        DependencyFactory.environment = environment
    }

    /**
     * Pauses the rendering context.
     */
    internal fun pause() {

        // Recording is stopped before the recorder is released, because stopRecordingVideo calls
        // stop() on it. isFilamentEngineAlive is left as it was, so frames posted by
        // onNewFrameAndMaybeMesh still reach the Filaments.
        choreographer.removeFrameCallback(frameCallback)
        stopRecordingVideo(StopRecordingSource.INTERRUPTION)
        // A released recorder cannot be configured again; resume replaces it.
        mediaRecorder.release()
    }

    /**
     * Resumes a paused rendering context.
     */
    internal fun resume() {

        // Only here is isFilamentEngineAlive set to true, so frames that arrive before the first
        // resume are released and dropped.
        choreographer.postFrameCallback(frameCallback)
        isFilamentEngineAlive = true
        mediaRecorder = MediaRecorder()
    }

    /**
     * Destroys all resources that were allocated to render the SKUs.
     */
    internal fun destroy() {

        // Cleared first so any frame callback already posted by onNewFrameAndMaybeMesh releases
        // its frame and returns instead of touching destroyed objects.
        isFilamentEngineAlive = false
        choreographer.removeFrameCallback(frameCallback)

        // Stopped while the Filaments and the mirror's surface still exist. The Filaments go
        // before the camera, loader and engine, and the engine goes last because the others were
        // created from it.
        stopRecordingVideo(StopRecordingSource.INTERRUPTION)
        sharedBackgroundImage.destroy()
        filaments.forEach { filament ->
            filament.destroy()
        }
        sharedEngine.destroyCamera(sharedCamera)
        sharedShaderLoader.destroy()
        sharedEngine.destroy()
        mediaRecorder.release()
    }

    /**
     * Only forwards the request to the listener; no cache is touched here.
     */
    fun invalidateCache() {
        eventListener?.get()?.onClearCacheRequested()
    }

    /**
     * Pairs config i with Filament i. With more configs than Filaments the extra index throws, and
     * the catch reports every SKU as failed. Example: two Filaments and three configs load the
     * first two, then onLoadFailed gets all three SKUs. onLoadFinished runs only if every config
     * loads.
     */
    internal fun loadGLTF(filamentConfigs: List<FilamentConfig>) {

        try {

            var index = 0
            filamentConfigs.forEach {  config ->
                filaments[index].apply {
                    loadEyebrowGltf(
                        sharedShaderLoader,
                        config.gltfResource,
                        config.skinPatchResource
                    )
                    // Without occluder settings the occluder is turned off and hidden, with an
                    // identity matrix.
                    config.occluderSettings?.run { setOccluderParams(useOccluder, isOccluderVisible, matrix) }
                        ?: setOccluderParams(false, false, DependencyFactory.provideMathUtils().identity())
                }
                index++
            }
            eventListener?.get()?.onLoadFinished(filamentConfigs.map { it.sku })

        } catch (e: Exception) {
            // Lists all SKUs in the batch, including any that had already loaded before the
            // exception.
            val skus = filamentConfigs.map{ it.sku }
            val errorMessage = "PelvaLia engine encountered an error while rendering assets. Client should attempt to reload the assets for these skus: $skus"
            val error = CouldNotRenderGltfAssets(skus, errorMessage)
            eventListener?.get()?.onLoadFailed(skus, error)
        }

    }

    // ************************************************************
    // FaceFrameMeshConsumer implementation
    // ************************************************************

    override fun onNewFrameAndMaybeMesh(
        frame: TextureFrame,
        faceMesh: RecognizedFaceMesh?
    ) {

        // Setup the callback that will run before/during rendering.
        choreographer.postFrameCallback(object : Choreographer.FrameCallback {

            // A new one-shot callback is posted for each frame and runs on the next vsync; the
            // frame must be released on both paths or it is never returned to its pool.
            override fun doFrame(frameTimeNanos: Long) {

                // Drop frames while the engine is not alive, releasing them back to their pool.
                if (!isFilamentEngineAlive) {
                    frame.release()
                    return
                }

                // Read back the camera frame before updating the filaments.
                val backgroundFrame = sharedBackgroundImage.readBackFrame(frame)
                // Released right after the readback, since the Filaments use backgroundFrame and
                // not the texture frame.
                frame.release()
                // Every Filament gets the same background and the same mesh, which may be null.
                filaments.forEach { filament ->
                    filament.apply {
                        onNewFrameAndMaybeMesh(backgroundFrame, faceMesh)
                    }
                }
            }
        })
    }

    // ------------------------------------------------------------------------------------
    // Utils
    // ------------------------------------------------------------------------------------

    /**
     * Reads an asset into a byte array
     */
    private fun readAsset(assetName: String): ByteArray {
        // Needs surfaceViews to be non-empty; use closes the stream even if readBytes throws.
        val input = surfaceViews[0].context.assets.open(assetName)
        return input.use { it.readBytes() }
    }

    // ----------------------------------------------------------------------
    // Model Api
    // ----------------------------------------------------------------------

    override fun onSet(skus: List<String>) {
        // Example: with a valid license, one view and two SKUs, a second Filament is added, the
        // IBL is reloaded into both, the layout is rebuilt and onProvide gets both SKUs.
        if (isValidLicense) {
            val needsLayoutUpdate = addOrRemoveSurfaceViewIfNecessary(sharedEngine, sharedCamera, skus)
            if(needsLayoutUpdate) {
                reinitializeFilaments()
                fcView.updateLayout(surfaceViews)
            }
            eventListener?.get()?.onProvide(skus)
        } else {
            eventListener?.get()?.onLoadFailed(skus, ModelAccessDenied("Please call validateSignatureFileWith() before setting SKUs"))
        }
    }

    override fun onSet(statusListener: ModelStatusListener?) {
        // Only forwards the status listener to the event listener.
        eventListener?.get()?.setStatusListener(statusListener)
    }

    // ----------------------------------------------------------------------
    // RTE Api
    // ----------------------------------------------------------------------

    internal fun startRecordingVideo(recordingStatusListener: RecordingStatusListener?) {

        // A recording already running keeps its recorder and listener; the new request is refused.
        if (isRecording) {
            // The running recording keeps its recorder and stored listener; only the caller's
            // listener hears the refusal.
            recordingStatusListener?.onRecordingEnded(RecordingFailure(RecordingError.DEVICE_CANNOT_BE_CONFIGURED))
            return
        }

        // Stored before any check, so every later failure and the final result go to this
        // listener.
        this.recordingListener = recordingStatusListener
        // Recording needs an Activity context; any other context ends at once with
        // DEVICE_CANNOT_BE_CONFIGURED.
        val context = fcView.context

        (context as? Activity)?.let { activity ->

            if (!PermissionHelper.permissionsGranted(activity, arrayOf(Manifest.permission.CAMERA))) {
                // Only the camera permission is checked, and setUpMediaRecorder configures no
                // audio source.
                recordingListener?.onRecordingEnded(RecordingFailure(RecordingError.NO_AUDIO_OR_CAMERA_PERMISSIONS))
                return
            }

            try {

                // setupVideoForFilaments lays out at most two viewports, one per Filament.
                if (filaments.size > 2) {
                    throw UnsupportedOperationException("PelvaLia does not support more than 2 concurrent filaments at this time.")
                }

                setupVideoForFilaments()

            } catch (exception: Exception) {

                recordingListener?.onRecordingEnded(RecordingFailure(RecordingError.DEVICE_CANNOT_BE_CONFIGURED))
            }

        } ?: recordingListener?.onRecordingEnded(RecordingFailure(RecordingError.DEVICE_CANNOT_BE_CONFIGURED))
    }

    private fun setupVideoForFilaments() {

        // Rounds the first Filament's size down to a multiple of 4. Example: 1081 by 1921 gives
        // 1080 by 1920, and two Filaments make a 2160 by 1920 video.
        val filament = filaments[0]

        // Dimensions of the first filament, rounded down to a multiple of 4; the filaments
        // are placed side by side in the video.
        val width = filament.width - filament.width % 4
        val height = filament.height - filament.height % 4

        val videoOutputPath = videoSnapshotPath()
        // Starts the recorder right away; the mirror is attached only afterwards.
        val canRecord = setUpMediaRecorder(filaments.size * width, height, videoOutputPath)

        if (canRecord) {

            // The flag list holds one entry per viewport, in viewport order. With two Filaments
            // the first entry is replaced and a second is appended, and the same Mirror object
            // goes to both Filaments with indexes 0 and 1.
            val mirror = Mirror()
            mirror.surface = mediaRecorder.surface
            mirror.viewports.addElement(Viewport(0, 0, width, height))
            mirror.flags.addElement(7)

            filament.addMirror(mirror, 0)

            if (filaments.size == 2) {

                val secondFilament = filaments[1]

                mirror.viewports.addElement(Viewport(width, 0, width, height))
                mirror.flags.set(0, 4)
                mirror.flags.addElement(3)

                secondFilament.addMirror(mirror, 1)
            }
            recordingMirror = mirror
            // Set only on success, so a failed setup leaves stopRecordingVideo with nothing to
            // stop.
            isRecording = true

        } else {
            // Returns the recorder to its initial state so the next attempt can configure it
            // again.
            mediaRecorder.reset()
            recordingListener?.onRecordingEnded(RecordingFailure(RecordingError.DEVICE_CANNOT_BE_CONFIGURED))
        }
    }

    /**
     * Always the same file, so each recording overwrites the last one, and RecordingSuccess
     * reports this path. The result of mkdirs is not checked.
     */
    private fun videoSnapshotPath(): File {
        var tempRoot = File(fcView.context.cacheDir, "videos")
        if (!tempRoot.exists()) {
            tempRoot.mkdirs()
        }
        return File(tempRoot, "video_snapshot.mp4")
    }


    /**
     * Does nothing when no recording is running, so pause and destroy can call it every time.
     */
    internal fun stopRecordingVideo(source: StopRecordingSource) {

        if (!isRecording) {
            return
        }

        // Cleared before the listener is notified, so a listener that starts a new recording is
        // not refused.
        isRecording = false

        // Detach the recording surface before the listener is notified.
        recordingMirror?.surface = null

        // stop() is called only for INTERRUPTION and USER. When the maximum duration is reached,
        // MediaRecorder has already stopped on its own.
        when (source) {
            StopRecordingSource.INTERRUPTION -> {
                mediaRecorder.stop()
                recordingListener?.onRecordingEnded(RecordingFailure(RecordingError.INTERRUPTED))
            }

            StopRecordingSource.USER -> {
                mediaRecorder.stop()
                recordingListener?.onRecordingEnded(RecordingSuccess(videoSnapshotPath()))
            }

            StopRecordingSource.MAX_CAPACITY_REACHED -> {
                recordingListener?.onRecordingEnded(RecordingSuccess(videoSnapshotPath()))
            }

            StopRecordingSource.RECORDING_ERROR -> {
                recordingListener?.onRecordingEnded(RecordingFailure(RecordingError.INTERRUPTED))
            }

            else -> {
                // no-op
            }
        }

        // Returns the recorder to its initial state for the next recording; release is left to
        // pause, destroy or onError.
        mediaRecorder.reset()
    }

    /**
     * Configures and starts the media recorder. Returns false if it could not be set up.
     */
    private fun setUpMediaRecorder(videoWidth: Int, videoHeight: Int, outputPath: File) : Boolean {

        // MediaRecorder requires this order: video source, then output format, then encoder
        // settings and size, then prepare and start. Any exception along the way returns false,
        // and the caller resets the recorder.
        try {

            with(mediaRecorder) {

                // Errors arrive in onError and duration or size limits in onInfo.
                setOnErrorListener(this@PelvaLiaManager)
                setOnInfoListener(this@PelvaLiaManager)

                // Set sources
                setVideoSource(MediaRecorder.VideoSource.SURFACE)

                // Set video and profile
                getUserFacingCameraProfile()?.let { profile ->

                    setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    // The bit rate, frame rate and codec come from the front camera's profile, but
                    // the frame size is the mirrored layout passed in.
                    setVideoEncodingBitRate(profile.videoBitRate)
                    setVideoFrameRate(profile.videoFrameRate)
                    setVideoEncoder(profile.videoCodec)
                    setVideoSize(videoWidth, videoHeight)

                    // Give the user 10 seconds of recording space.
                    setMaxDuration(10000)
                    setOutputFile(outputPath.absolutePath)

                    prepare()
                    start()

                } ?: run {
                    // Returns false from setUpMediaRecorder itself when no profile is found; by
                    // then the video source is already set, so the caller resets the recorder.
                    return false
                }
            }

            return true

        } catch (ignored: Exception) {
            return false
        }
    }

    /**
     * Finds the first front-facing camera and returns its best profile, trying 1080p, then 720p,
     * then 480p; it returns null when there is no front camera, its id is not numeric, or no
     * listed quality exists.
     */
    private fun getUserFacingCameraProfile() : CamcorderProfile? {

        val cameraManager = fcView.context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val ids = cameraManager.getCameraIdList()

        var userFacingId: String?  = null

        for (id in ids) {
            val characteristics = cameraManager.getCameraCharacteristics(id ?: continue)
            val lensFacing = characteristics[CameraCharacteristics.LENS_FACING]
            if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                userFacingId = id
                break
            }
        }

        userFacingId ?: return null
        // CamcorderProfile takes an int camera id, so a camera2 id that does not parse gives no
        // profile.
        val cameraId = userFacingId.toIntOrNull() ?: return null

        for (quality in intArrayOf(CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_480P)) {
            if (CamcorderProfile.hasProfile(cameraId, quality)) {
                return CamcorderProfile.get(cameraId, quality)
            }
        }

        return null
    }

    /**
     * Releases the failed recorder and always installs a new one through finally, even if release
     * throws; such an exception still leaves this method after the new recorder is in place.
     */
    override fun onError(mr: MediaRecorder?, what: Int, extra: Int) {
        // The recording ends here: the mirror lets go of the recorder's surface, and a later stop
        // has nothing to stop.
        isRecording = false
        recordingMirror?.surface = null
        recordingListener?.onRecordingEnded(RecordingFailure(RecordingError.GENERAL_RECORDING_ERROR))
        try {
            mediaRecorder.release()
        } finally {
            mediaRecorder = MediaRecorder()
        }
    }

    /**
     * Both the duration limit and the file size limit end the recording as MAX_CAPACITY_REACHED;
     * other info codes are ignored.
     */
    override fun onInfo(mr: MediaRecorder?, what: Int, extra: Int) {
        when(what) {
            MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED -> stopRecordingVideo(StopRecordingSource.MAX_CAPACITY_REACHED)
            MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED -> stopRecordingVideo(StopRecordingSource.MAX_CAPACITY_REACHED)
        }
    }

    /**
     * Initialized in declaration order after the init block; only pause, resume and destroy use
     * it.
     */
    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(currentTime: Long) {
            // Re-posted before rendering, so the loop runs on every vsync until pause or destroy
            // removes it.
            choreographer.postFrameCallback(this)
            filaments.forEach { filament ->
                filament.render(currentTime)
            }
        }
    }
}
