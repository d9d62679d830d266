/*
 * Drives FaceAnalysisActivity with a FaceInput folder as its camera input. After the first-run
 * tutorial, the test calls the GL callbacks by hand to trigger a capture, then compares the extras
 * sent to AnalyzeImageActivity with FaceInput's mesh, pose and matrices. openAfterTutorial sets
 * the input property, sets up the activity and calls idle(2) for the tutorial to end. It then
 * asserts that the tutorial is gone, the guidelines are visible and the face-analysis-used flag is
 * stored. Other tests idle 21 steps to reach the help pop-up, switch the notice through a remote
 * config properties file, and check that the tutorial fragment survives in a separate host
 * activity.
 */
package com.miderix.thebrowapp.ui.face_analysis

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.miderix.thebrowapp.App
import com.miderix.thebrowapp.AppTestBase
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.miderix.thebrowapp.ui.face_analysis.tutorial.TutorialAnimationFragment
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** The guided selfie from the front camera stand-in, its capture and hand-over to AnalyzeImage, and its help. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceAnalysisActivityTest : AppTestBase() {
    /**
     * Each test writes its camera input into a new folder here, and JUnit removes it afterwards.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * A GL10 whose every call returns null, letting the test call the surface and draw callbacks
     * directly without a GL context.
     */
    private val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10

    // First run: the tutorial dialog plays (its stand-in animation lasts a second), then the guidelines start.
    private fun openAfterTutorial(face: FaceInput): FaceAnalysisActivity {
        // Set before setup, so the screen reads this face's folder as soon as it starts.
        System.setProperty("thebrowapp.camera.input", face.writeTo(tmp.newFolder()).path)
        val activity = Robolectric.buildActivity(FaceAnalysisActivity::class.java).setup().get()
        idle(2)
        // Once the tutorial has finished, this flag is expected to be true and the tutorial
        // fragment removed.
        assertTrue(activity.shouldHelpTheHelpless)
        assertNull(activity.supportFragmentManager.findFragmentByTag("tutorial"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.guidelineView).visibility)
        assertTrue(SharedPreferencesManager(App.instance).faceAnalysisUsed)
        return activity
    }

    @Test
    fun captureHandsPhotoMeshPoseAndMatricesToAnalyzeImage() {
        val face = FaceInput()
        val activity = openAfterTutorial(face)
        // The callbacks are called in the order a GL surface uses: created, then changed to the
        // 344 px square, then frames.
        activity.onSurfaceCreated(gl, object : EGLConfig() {})
        activity.onSurfaceChanged(gl, FaceInput.SIZE, FaceInput.SIZE)
        // In position: the guideline animation plays, and its end arms the capture
        activity.onDrawFrame(gl)
        // prepareForCapture is polled after each idle, for up to ten idles, until the end of the
        // animation sets it.
        for (i in 0 until 10) if (!activity.prepareForCapture.get()) idle()
        assertTrue(activity.prepareForCapture.get())
        // The second frame, with the capture armed, takes the photo. The start of AnalyzeImage is
        // polled for up to five seconds because the hand-over does not happen at once.
        activity.onDrawFrame(gl)
        for (i in 0 until 50) {
            if (shadowOf(activity).peekNextStartedActivity() != null) break
            Thread.sleep(100)
            idle()
        }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(AnalyzeImageActivity::class.java.name, next.component?.className)
        assertArrayEquals(face.mesh, next.getFloatArrayExtra("mesh_vertices"), 0f)
        // The pose array holds the translation and then the quaternion: elements 0 to 2 go out as
        // pose_translation and elements 3 to 6 as pose_quaternion.
        assertArrayEquals(face.pose.copyOfRange(0, 3), next.getFloatArrayExtra("pose_translation"), 0f)
        assertArrayEquals(face.pose.copyOfRange(3, 7), next.getFloatArrayExtra("pose_quaternion"), 0f)
        assertArrayEquals(FaceInput.projection, next.getFloatArrayExtra("projection_matrix"), 0f)
        assertArrayEquals(FaceInput.view, next.getFloatArrayExtra("view_matrix"), 0f)
        // The GL read-back of the frame (blank here) is saved where AnalyzeImage reads it
        assertEquals(FaceInput.SIZE, BitmapFactory.decodeFile(File(activity.cacheDir, "original.jpg").path).width)
    }

    @Test
    fun strugglingUserIsOfferedTheTutorialAgainAndTheNoticeFollowsRemoteConfig() {
        // Writing covid_notice_displayed=true and fetching before the activity is built makes the
        // notice visible on this screen.
        val config = File(tmp.root, "config.properties").apply { writeText("covid_notice_displayed=true\n") }
        System.setProperty("thebrowapp.remoteconfig.file", config.path)
        // What App's start-up fetch activates when the config sets the flag
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
        try {
            val activity = openAfterTutorial(FaceInput())
            assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.covidNoticeTxt).visibility)
            // After 21 idle steps with no capture, the user counts as struggling: the pop-up CTA
            // shows, the guidelines go invisible and strugglingCompleted is stored.
            idle(21)
            val cta = activity.findViewById<View>(R.id.tutorialPopUpCta)
            assertNotNull(cta)
            assertTrue(cta.isShown)
            assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.guidelineView).visibility)
            assertTrue(SharedPreferencesManager(App.instance).strugglingCompleted)
            cta.performClick()
            // Pending transactions are executed so the tutorial fragment the CTA adds can be found
            // by tag at once.
            activity.supportFragmentManager.executePendingTransactions()
            assertNotNull(activity.supportFragmentManager.findFragmentByTag("tutorial"))
        } finally {
            // Emptying the file and fetching again in finally turns the notice off for later
            // tests, even if an assert fails.
            config.writeText("")
            FirebaseRemoteConfig.getInstance().fetchAndActivate()
        }
    }

    @Test
    fun bothGuideTracksGetTheirHighlight() {
        val activity = openAfterTutorial(FaceInput())
        // Each track's background is expected to be a bitmap highlight, not a plain drawable.
        assertTrue(activity.findViewById<View>(R.id.yawTrack).background is BitmapDrawable)
        assertTrue(activity.findViewById<View>(R.id.pitchTrack).background is BitmapDrawable)
    }

    @Test
    fun theHelpPopUpComesBackWhenTheUserStrugglesAgain() {
        val activity = openAfterTutorial(FaceInput())
        idle(21)
        // Closing the pop-up hides it, and it stays hidden until the help timeout is armed again.
        activity.findViewById<View>(R.id.tutorialPopUpCloseBtn).performClick()
        assertFalse(activity.findViewById<View>(R.id.tutorialPopUpCta).isShown)
        // Struggling again arms the help timeout a second time
        activity.shouldHelpTheHelpless = true
        // With the flag set again, shouldHelp arms the timeout once more, and after another 21
        // idles the pop-up shows again.
        activity.shouldHelp()
        idle(21)
        assertTrue(activity.findViewById<View>(R.id.tutorialPopUpCta).isShown)
    }

    /** A host that keeps its fragments when it stops (FaceAnalysis removes them at pause). */
    class TutorialHost : AppCompatActivity(), TutorialAnimationFragment.TutorialListener {
        /**
         * Counts tutorialStarted calls made on this instance. A recreated host starts again at 0.
         */
        var started = 0
        override fun tutorialStarted() { started++ }
        override fun tutorialFinished() {}
    }

    @Test
    fun theTutorialSurvivesItsActivityBeingRecreated() {
        val host = Robolectric.buildActivity(TutorialHost::class.java).setup()
        // The fragment is built with the host as its listener, shown under the tag "tutorial" and
        // committed at once, so it exists before the recreate.
        TutorialAnimationFragment(host.get()).show(host.get().supportFragmentManager, "tutorial")
        host.get().supportFragmentManager.executePendingTransactions()
        host.recreate()
        // The system's copy of the tutorial tells the new activity that it started
        assertEquals(1, host.get().started)
    }
}
