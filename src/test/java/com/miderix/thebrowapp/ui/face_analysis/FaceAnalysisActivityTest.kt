package com.miderix.thebrowapp.ui.face_analysis

import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.miderix.thebrowapp.App
import com.miderix.thebrowapp.AppTestBase
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.lang.reflect.Proxy
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/** Job 6: the guided selfie from the front camera stand-in, its capture and hand-over to AnalyzeImage, and its help. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceAnalysisActivityTest : AppTestBase() {
    @get:Rule val tmp = TemporaryFolder()

    private val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10

    // First run: the tutorial dialog opens; skipping it starts the guidelines.
    private fun openAndSkipTutorial(face: FaceInput): FaceAnalysisActivity {
        System.setProperty("thebrowapp.camera.input", face.writeTo(tmp.newFolder()).path)
        val ctl = Robolectric.buildActivity(FaceAnalysisActivity::class.java).create()
        println("DBGc " + ctl.get().supportFragmentManager.fragments + " help=" + ctl.get().shouldHelpTheHelpless)
        ctl.start(); ctl.get().supportFragmentManager.executePendingTransactions(); println("DBGt " + FaceAnalysisActivity::class.java.getDeclaredField("tutorialDialog").apply { isAccessible = true }.get(ctl.get()));  println("DBGs " + ctl.get().supportFragmentManager.fragments + " help=" + ctl.get().shouldHelpTheHelpless)
        ctl.postCreate(null).resume(); println("DBGr " + ctl.get().supportFragmentManager.fragments + " help=" + ctl.get().shouldHelpTheHelpless)
        val activity = ctl.visible().get()
        println("DBG0 " + activity.supportFragmentManager.fragments + " used=" + SharedPreferencesManager(App.instance).faceAnalysisUsed)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        println("DBG1 " + activity.supportFragmentManager.fragments)
        idle()
        println("DBG2 " + activity.supportFragmentManager.fragments)
        val tutorial = activity.supportFragmentManager.findFragmentByTag("tutorial") as DialogFragment
        assertTrue(tutorial.dialog!!.isShowing)
        tutorial.requireView().findViewById<View>(R.id.skipBtn).performClick()
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("tutorial"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.guidelineView).visibility)
        return activity
    }

    @Test
    fun captureHandsPhotoMeshPoseAndMatricesToAnalyzeImage() {
        val face = FaceInput()
        val activity = openAndSkipTutorial(face)
        activity.onSurfaceCreated(gl, object : EGLConfig() {})
        activity.onSurfaceChanged(gl, FaceInput.SIZE, FaceInput.SIZE)
        // In position: the guideline animation plays, and its end arms the capture
        activity.onDrawFrame(gl)
        for (i in 0 until 10) if (!activity.prepareForCapture.get()) idle()
        assertTrue(activity.prepareForCapture.get())
        activity.onDrawFrame(gl)
        for (i in 0 until 50) {
            if (shadowOf(activity).peekNextStartedActivity() != null) break
            Thread.sleep(100)
            idle()
        }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(AnalyzeImageActivity::class.java.name, next.component?.className)
        assertArrayEquals(face.mesh, next.getFloatArrayExtra("mesh_vertices"), 0f)
        assertArrayEquals(face.pose.copyOfRange(0, 3), next.getFloatArrayExtra("pose_translation"), 0f)
        assertArrayEquals(face.pose.copyOfRange(3, 7), next.getFloatArrayExtra("pose_quaternion"), 0f)
        assertArrayEquals(FaceInput.projection, next.getFloatArrayExtra("projection_matrix"), 0f)
        assertArrayEquals(FaceInput.view, next.getFloatArrayExtra("view_matrix"), 0f)
        assertTrue(File(activity.cacheDir, "original.jpg").length() > 0)
        assertTrue(SharedPreferencesManager(App.instance).faceAnalysisUsed)
    }

    @Test
    fun strugglingUserIsOfferedTheTutorialAgainAndTheNoticeFollowsRemoteConfig() {
        val config = File(tmp.root, "config.properties").apply { writeText("covid_notice_displayed=true\n") }
        System.setProperty("thebrowapp.remoteconfig.file", config.path)
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
        try {
            val activity = openAndSkipTutorial(FaceInput())
            assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.covidNoticeTxt).visibility)
            idle(21)
            val cta = activity.findViewById<View>(R.id.tutorialPopUpCta)
            assertNotNull(cta)
            assertTrue(cta.isShown)
            assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.guidelineView).visibility)
            assertTrue(SharedPreferencesManager(App.instance).strugglingCompleted)
            cta.performClick()
            idle()
            assertNotNull(activity.supportFragmentManager.findFragmentByTag("tutorial"))
        } finally {
            config.writeText("")
            FirebaseRemoteConfig.getInstance().fetchAndActivate()
        }
    }
}
