package com.pelvalia.facecakemanager

import android.Manifest
import android.view.SurfaceView
import com.google.android.filament.Camera
import com.google.android.filament.Engine
import com.google.android.filament.Renderer
import com.google.mediapipe.components.ExternalTextureConverter
import com.miderix.thebrowapp.AppTestBase
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The try-on screen's FCView turns front-camera frames and the tracked face into rendered frames; pause and destroy stop it. */
@RunWith(RobolectricTestRunner::class)
class FCViewTest : AppTestBase() {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun cameraFramesWithAFaceAreRenderedUntilPausedAndDestroyed() {
        System.setProperty("thebrowapp.camera.input", writeFace(tmp.newFolder()).path)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val screen = tryOnScreen()
        val fcView = screen.fcView
        fcView.giveSurfaces(540, 960)
        frames()
        val filament = fcView.manager.field<List<Filament>>("filaments").single()
        val renderer = filament.field<Renderer>("renderer")
        val camera = fcView.manager.field<Camera>("sharedCamera")
        val converter = fcView.field<ExternalTextureConverter>("converter")
        assertTrue(renderer.frameCount > 30)
        // Every camera frame goes back to its pool once read back, so none is dropped.
        assertEquals(0, converter.droppedFrames)
        // The camera sits where the face pose puts it: the inverse of a face 40 units down -z.
        assertArrayEquals(floatArrayOf(0f, 0f, 40f), camera.modelMatrix.copyOfRange(12, 15), 1e-4f)

        // The face leaves: the camera is moved out of reach.
        System.clearProperty("thebrowapp.camera.input")
        frames()
        assertEquals(-100000f, camera.modelMatrix[14], 0f)

        screen.pause()
        val paused = renderer.frameCount
        frames()
        assertEquals(paused, renderer.frameCount)
        screen.resume()
        frames()
        assertTrue(renderer.frameCount > paused)

        screen.pause().stop().destroy()
        assertFalse(fcView.manager.field<Engine>("sharedEngine").isValid)
        val frames = renderer.frameCount
        frames()
        assertEquals(frames, renderer.frameCount)
    }

    @Test
    fun aNewLayoutTakesEverySurfaceViewOfTheOldOne() {
        val fcView = tryOnScreen().fcView
        val views = fcView.manager.field<List<SurfaceView>>("surfaceViews") + SurfaceView(fcView.context)
        fcView.updateLayout(views)
        // A third view, as for a third SKU: the two already laid out move to the new layout with it.
        fcView.updateLayout(views + SurfaceView(fcView.context))
        assertEquals(fcView, views.map { it.parent }.distinct().single().parent)
    }
}
