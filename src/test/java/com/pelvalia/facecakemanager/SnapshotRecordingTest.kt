/*
 * Drives the try-on screen's FCView through a snapshot, several video recordings and a cache
 * clear, then checks that refusals of recording and snapshot reach their listeners. The first test
 * fakes a device with a 720p front camera through Robolectric shadows, and lays out surfaces and
 * runs frames before it captures anything. Recording results are gathered in lists, so the
 * assertions check both which results arrived and in what order. The private mediaRecorder field
 * is read by reflection to see the size, state and output path the view set.
 */
package com.pelvalia.facecakemanager

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.CamcorderProfile
import android.media.MediaRecorder
import com.miderix.thebrowapp.AppTestBase
import com.pelvalia.facecakemanager.recording.RecordingError
import com.pelvalia.facecakemanager.recording.RecordingFailure
import com.pelvalia.facecakemanager.recording.RecordingResult
import com.pelvalia.facecakemanager.recording.RecordingSuccess
import com.pelvalia.facecakemanager.snapshot.Snapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamcorderProfile
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File

/** Snapshot of the try-on view, a video recording of it, and clearing the model cache. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SnapshotRecordingTest : AppTestBase() {
    /**
     * Keeps whichever snapshot callback fired, so awaitUntil can poll for success or failure
     * alike.
     */
    private class Shot : Snapshot {
        var bitmap: Bitmap? = null
        var failed = false
        override fun onSuccess(bitmap: Bitmap) { this.bitmap = bitmap }
        override fun onError() { failed = true }
    }

    @Test
    fun snapshotRecordingAndCacheClearing() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // A device with a 720p front camera.
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        // The camera is registered under id "1", and the profile added below is keyed to the same
        // id, 1.
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("1", front)
        // This 1280x720 profile gives the front camera something to configure recording from; the
        // second test, which adds no front camera, gets DEVICE_CANNOT_BE_CONFIGURED instead.
        ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_720P,
            ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_720P, 2, 2, 4_000_000, 30, 1280, 720, 3, 96000, 44100, 1))
        val screen = tryOnScreen()
        val fcView = screen.fcView
        // The odd 541 x 961 size forces the recording below to round down: 541 / 4 * 4 = 540 and
        // 961 / 4 * 4 = 960.
        fcView.giveSurfaces(541, 961)
        frames()

        val shot = Shot()
        fcView.snapshot(shot)
        // The snapshot finishes asynchronously, so the main looper runs until one of the two
        // callbacks has fired.
        awaitUntil { shot.bitmap != null || shot.failed }
        // The snapshot keeps the view's full 541 x 961 size, not the rounded size used for video.
        assertEquals(Pair(fcView.width, fcView.height), shot.bitmap!!.let { Pair(it.width, it.height) })

        // The video is the view rounded down to a multiple of 4, saved in the cache.
        val results = mutableListOf<RecordingResult>()
        fcView.beginVideoRecord { results += it }
        // The shadow exposes what FCView configured on its MediaRecorder: state, video size and
        // output path.
        val recorder = shadowOf(fcView.manager.field<MediaRecorder>("mediaRecorder"))
        val video = File(app.cacheDir, "videos/video_snapshot.mp4")
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.state)
        assertEquals(Pair(540, 960), Pair(recorder.videoWidth, recorder.videoHeight))
        assertEquals(video.path, recorder.outputPath)
        frames(10)
        fcView.endVideoRecording()
        // Exactly one result reaches the listener: a success carrying the cached file.
        assertEquals(listOf<RecordingResult>(RecordingSuccess(video)), results)
        // A second start while recording is refused, and the running recording still ends as its own.
        val second = mutableListOf<RecordingResult>()
        fcView.beginVideoRecord { results += it }
        // The first call starts a recording whose result goes to results; this one, made while it
        // runs, is answered on second.
        fcView.beginVideoRecord { second += it }
        fcView.endVideoRecording()
        assertEquals(listOf(RecordingFailure(RecordingError.DEVICE_CANNOT_BE_CONFIGURED)), second)
        // The stop ends the first recording, so its success is the last entry in results.
        assertEquals(RecordingSuccess(video), results.last())
        // A recorder error ends the recording: a later stop reports nothing more.
        fcView.beginVideoRecord { results += it }
        // Calls the recorder's error listener as a failing recorder would, with a null recorder
        // and the unknown-error code.
        shadowOf(fcView.manager.field<MediaRecorder>("mediaRecorder")).errorListener.onError(null, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0)
        // This stop adds nothing, so the general error stays the last result.
        fcView.endVideoRecording()
        assertEquals(RecordingFailure(RecordingError.GENERAL_RECORDING_ERROR), results.last())
        // Leaving the screen interrupts a recording.
        fcView.beginVideoRecord { results += it }
        // Pausing alone, before any stop or destroy, ends the recording with INTERRUPTED.
        screen.pause()
        assertEquals(RecordingFailure(RecordingError.INTERRUPTED), results.last())

        // A metadata file two levels under models stands for a downloaded model.
        val cached = File(app.cacheDir, "models/full-chocolate/android.json").apply { parentFile!!.mkdirs(); writeText("{}") }
        fcView.manager.invalidateCache()
        // Clearing the cache deletes the whole models folder while the cache directory itself
        // remains.
        assertFalse(cached.parentFile!!.parentFile!!.exists())
        assertTrue(app.cacheDir.exists())
    }

    @Test
    fun recordingAndSnapshotRefusalsReachTheirListeners() {
        val screen = tryOnScreen()
        val activity = screen.get()
        val fcView = screen.fcView
        val results = mutableListOf<RecordingResult>()
        // No camera permission.
        fcView.beginVideoRecord { results += it }
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // No front camera to take a profile from.
        fcView.beginVideoRecord { results += it }
        // The refusals arrive in call order: first the missing permission, then, once permission
        // is granted, the missing front camera, since this test adds none.
        assertEquals(listOf(RecordingFailure(RecordingError.NO_AUDIO_OR_CAMERA_PERMISSIONS), RecordingFailure(RecordingError.DEVICE_CANNOT_BE_CONFIGURED)), results)
        // A view not laid out yet has nothing to copy.
        val shot = Shot()
        // A new FCView that was never laid out reports onError before snapshot returns, as the
        // check follows without waiting.
        FCView(activity).snapshot(shot)
        assertTrue(shot.failed)
    }
}
