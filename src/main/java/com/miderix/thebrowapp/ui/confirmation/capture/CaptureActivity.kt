/*
 * Shows a live front-camera preview from an ARCore session drawn on a GLSurfaceView, and captures
 * the current frame as a bitmap on request. The capture button only raises an atomic flag. The GL
 * thread's onDrawFrame picks up that flag after drawing the camera background, reads the pixels
 * back, pauses the stream on the UI thread and passes the bitmap to CaptureViewModel. A successful
 * write opens ConfirmationActivity, and a failed one shows an error and resumes the stream. The
 * session is created lazily on resume, paused on pause and closed on destroy, while a five-second
 * timer fills the progress bar and then calls displayPopUp(false).
 */
package com.miderix.thebrowapp.ui.confirmation.capture

import android.content.Intent
import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View

import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.ARCoreConstants
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.displayInformativePopUp
import com.miderix.thebrowapp.common.helpers.AnalyticsEvent
import com.miderix.thebrowapp.common.helpers.DisplayRotationHelper
import com.miderix.thebrowapp.common.helpers.TrackingStateHelper
import com.miderix.thebrowapp.common.rendering.BackgroundRenderer
import com.miderix.thebrowapp.ui.base.BaseToolbarActivity
import com.miderix.thebrowapp.ui.base.interfaces.PopUpInterface
import com.miderix.thebrowapp.ui.confirmation.ConfirmationActivity
import com.google.ar.core.Camera
import com.google.ar.core.Config
import com.google.ar.core.Session
import com.google.ar.core.exceptions.CameraNotAvailableException

import java.io.IOException
import java.nio.IntBuffer
import java.util.EnumSet
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

import kotlinx.android.synthetic.main.activity_capture.*

import org.koin.androidx.viewmodel.ext.android.viewModel

class CaptureActivity : BaseToolbarActivity<CaptureViewModel>(R.layout.activity_capture), PopUpInterface, GLSurfaceView.Renderer {

    private var displayRotationHelper: DisplayRotationHelper? = null
    private val trackingStateHelper = TrackingStateHelper(this)
    override val viewModel: CaptureViewModel by viewModel()
    override var countDownTimer: CountDownTimer? = null
    override val timerMillis: Long = TimeUnit.SECONDS.toMillis(5)
    private val backgroundRenderer = BackgroundRenderer()
    /**
     * Last surface size from onSurfaceChanged, and the exact region that getBitmap reads back.
     * Both stay 0 until the surface has been sized.
     */
    private var mWidth: Int = 0
    private var mHeight: Int = 0
    /**
     * Set on the UI thread by the button and consumed on the GL thread with getAndSet(false).
     * Several presses before the next frame therefore collapse into a single capture.
     */
    private val capturePhoto = AtomicBoolean(false)
    private var session: Session? = null
    /**
     * Reassigned on every successful frame, so it is uninitialized until the first
     * session.update() succeeds.
     */
    private lateinit var camera: Camera
    private val screenName: Int = R.string.analytics_confirmation_live_stream

    override val rootView: View get() = findViewById(R.id.rootView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        displayRotationHelper = DisplayRotationHelper(this)

        // The stream was already paused by savePicture, and it is resumed by onResume when this
        // activity returns to the foreground.
        viewModel.writeCompleted().observe(this, {
            startActivityForResult(Intent(this, ConfirmationActivity::class.java), Constants.REQ_CODE_FINISH)
        })
        // A failed save ends the loader with a message and brings the paused live stream back.
        viewModel.writeFailed().observe(this, {
            handleError(getString(R.string.error_general), screenName)
            resumeLiveStream()
        })

        // The readback cannot happen here because glReadPixels needs the GL context, so the actual
        // capture is deferred to the next onDrawFrame.
        captureBtn.setOnClickListener {
            showLoader()
            capturePhoto.set(true)
        }

        popUpCloseBtn.setOnClickListener {
            trackEvent(AnalyticsEvent.CloseModal(screenName))
            cancelTimer()
        }

        popUpTitleTxt.setText(R.string.capture_popup_title)
        popUpMsgTxt.setText(R.string.capture_popup_msg)

        setupRenderer()
        startTimer()
    }

    private fun setupRenderer() {
        surfaceView.apply {
            // Asks GLSurfaceView to keep the EGL context across pauses, so the camera texture
            // created in onSurfaceCreated can survive onPause and onResume.
            preserveEGLContextOnPause = true
            setEGLContextClientVersion(2)
            // 8-bit RGBA with a 16-bit depth buffer and no stencil, matching the
            // GL_RGBA/UNSIGNED_BYTE readback in getBitmap.
            setEGLConfigChooser(8, 8, 8, 8, 16, 0)
            setRenderer(this@CaptureActivity)
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
            setWillNotDraw(false)
        }
    }

    override fun onResume() {
        super.onResume()
        trackScreen(screenName)
        resumeLiveStream()
    }

    private fun resumeLiveStream() {
        // Create the session.
        if (session == null) {
            try {
                // A creation or configuration failure is only logged and session stays null, so
                // onDrawFrame just clears the screen until a later resume succeeds.
                val features = EnumSet.of(Session.Feature.FRONT_CAMERA)
                session = Session(this, features)
                configureSession()
            } catch (e: Exception) {
                Log.e(TAG, "Exception creating session", e)
            }
        }

        try {
            // If the camera is unavailable, the session is dropped so the next call to this method
            // builds a fresh one.
            session?.resume()
        } catch (e: CameraNotAvailableException) {
            session?.close()
            session = null
        }

        // The GL thread is resumed even without a session, and onDrawFrame then only clears to the
        // grey background.
        surfaceView.onResume()
        displayRotationHelper?.onResume()
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        GLES20.glClearColor(0.1f, 0.1f, 0.1f, 1.0f)

        try {
            // Create the texture and pass it to ARCore session to be filled during update().
            backgroundRenderer.createOnGlThread( /*context=*/this)
        } catch (e: IOException) {
            Log.e(TAG, "Failed to read an asset file", e)
        }
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        displayRotationHelper?.onSurfaceChanged(width, height)
        mWidth = width
        mHeight = height
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10) {
        // Clear screen to notify driver it should not load any pixels from previous frame.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

        val session = session ?: return
        // Notify ARCore session that the view size changed so that the perspective matrix and
        // the video background can be properly adjusted.
        displayRotationHelper?.updateSessionIfNeeded(session)

        try {
            // The texture must be bound before update() so ARCore writes this frame's camera image
            // into it.
            session.setCameraTextureName(backgroundRenderer.textureId)

            // Obtain the current frame from ARSession.
            val frame = session.update()
            val camera = frame.camera
            this.camera = camera

            val projmtx = FloatArray(ARCoreConstants.MATRIX_SIZE)
            camera.getProjectionMatrix(projmtx, ARCoreConstants.PROJECTION_MATRIX_OFFSET, ARCoreConstants.NEAR, ARCoreConstants.FAR)

            val viewmtx = FloatArray(ARCoreConstants.MATRIX_SIZE)
            this.camera.getViewMatrix(viewmtx, 0)

            val colorCorrectionRgba = FloatArray(4)
            frame.lightEstimate.getColorCorrection(colorCorrectionRgba, 0)

            // Draw background.
            backgroundRenderer.draw(frame)

            // Keep the screen on according to the camera tracking state.
            trackingStateHelper.updateKeepScreenOnFlag(this.camera.trackingState)

            // The capture runs after backgroundRenderer.draw, so the readback contains the camera
            // image of this same frame.
            if(capturePhoto.getAndSet(false)) {
                savePicture()
            }
        } catch (t: Throwable) {
            // Avoid crashing the application due to unhandled exceptions.
            Log.e(TAG, "Exception on the OpenGL thread", t)
        } finally {
            // Restore the default depth mask.
            GLES20.glDepthMask(true)
        }
    }

    /**
     * Reads the whole viewport back from the current framebuffer and converts it to an ARGB_8888
     * bitmap before calling nextAction, all on the GL thread.
     */
    private fun getBitmap(nextAction: ((Bitmap) -> Unit)) {
        val pixelArray = IntArray(mWidth * mHeight)
        val buffer = IntBuffer.wrap(pixelArray)
        buffer.position(0)
        // GL_RGBA/UNSIGNED_BYTE stores the bytes R,G,B,A. A little-endian int reads these as
        // 0xAABBGGRR.
        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer)

        val pixelArrayRGBA = IntArray(mWidth * mHeight)

        // Swap red and blue channels and flip the image vertically.
        for (i in 0 until mHeight) {
            for (k in 0 until mWidth) {
                var pix = pixelArray[i * mWidth + k]
                // Keeps alpha and green and swaps bits 0-7 with bits 16-23 to get 0xAARRGGBB. For
                // example, pure red read as 0xFF0000FF becomes 0xFFFF0000.
                pix = pix and (0xFF00FF00.toInt()) or ((pix and 0x000000FF) shl 16) or ((pix and 0x00FF0000) shr 16)
                // GL rows start at the bottom of the image. With mHeight 1920, row 0 lands in
                // bitmap row 1919.
                pixelArrayRGBA[(mHeight - i - 1) * mWidth + k] = pix
            }
        }
        val bitmap = Bitmap.createBitmap(pixelArrayRGBA, mWidth, mHeight, Bitmap.Config.ARGB_8888)
        nextAction(bitmap)
    }

    private fun savePicture() {
        // Runs on the GL thread. The pause is posted to the UI thread, and the save starts without
        // waiting for it.
        getBitmap {
            runOnUiThread {
                pauseLiveStream()
            }
            viewModel.saveImageToCache(it)
        }
    }

    /**
     * Called only right after the session is created, before its first resume. LATEST_CAMERA_IMAGE
     * makes update() return the newest image without blocking.
     */
    private fun configureSession() {
        val config = Config(session)
        config.augmentedFaceMode = Config.AugmentedFaceMode.MESH3D
        config.focusMode = Config.FocusMode.AUTO
        config.updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE
        config.augmentedImageDatabase = null
        session?.configure(config)
    }

    override fun onDestroy() {
        session?.close()
        session = null
        super.onDestroy()
    }

    override fun doOnTick(millisUntilFinished: Long) {
        // Progress is the elapsed milliseconds. For example, 3000 ms left of 5000 gives 2000.
        progressBar.progress = (timerMillis - millisUntilFinished).toInt()
    }

    override fun doOnFinish() {
        displayPopUp(false)
    }

    override fun displayPopUp(visibility: Boolean) {
        displayInformativePopUp(visible = visibility)
    }

    override fun onStop() {
        super.onStop()
        cancelTimer()
    }

    override fun onPause() {
        super.onPause()
        pauseLiveStream()
    }

    internal fun pauseLiveStream() {
        // Does nothing when no session exists. The GL thread is stopped before the session is
        // paused, so onDrawFrame does not call update() on a paused session.
        session?.let {
            displayRotationHelper?.onPause()
            surfaceView.onPause()
            it.pause()
        }
    }

    companion object {
        private const val TAG = "CaptureActivity"
    }
}
