/*
 * Runs AnalyzeImageActivity on a synthetic FaceInput and checks the outcome. A normal face stores
 * shape and colour advice and jumps to the try-on in a cleared task; a photo without two brows
 * shows an error dialog instead. start writes the camera input folder, saves the photo as
 * original.jpg through writeToDisk and launches the screen with FaceInput's extras. analyse then
 * polls until the activity finishes or a dialog appears. The last two tests check that the view
 * model's work is dropped when the screen is recreated or destroyed, reading the private
 * recommender by reflection and holding back the io scheduler with a latch.
 */
package com.miderix.thebrowapp.ui.face_analysis

import android.app.AlertDialog
import android.content.Intent
import android.graphics.RectF
import com.miderix.thebrowapp.App
import com.miderix.thebrowapp.AppTestBase
import com.miderix.thebrowapp.common.Recommender
import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.miderix.thebrowapp.common.helpers.writeToDisk
import com.miderix.thebrowapp.ui.augmentation.AugmentationActivity
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/** The captured photo and the face mesh handed over by FaceAnalysis become a stencil and a shade, then the try-on opens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AnalyzeImageActivityTest : AppTestBase() {
    @get:Rule val tmp = TemporaryFolder()

    // Saves the photo where FaceAnalysis saves it and starts the screen with FaceAnalysis' extras.
    private fun start(face: FaceInput): ActivityController<AnalyzeImageActivity> {
        // The property is set before the activity is built, so the camera input path is in place
        // when the screen starts.
        System.setProperty("thebrowapp.camera.input", face.writeTo(tmp.newFolder()).path)
        App.instance.writeToDisk(face.photo(), "original.jpg")
        val intent = face.extras(Intent(App.instance, AnalyzeImageActivity::class.java))
        return Robolectric.buildActivity(AnalyzeImageActivity::class.java, intent).setup()
    }

    private fun analyse(face: FaceInput): AnalyzeImageActivity {
        val activity = start(face).get()
        // 60 rounds of 100 ms give the background analysis about six seconds. Breaking on either
        // outcome avoids waiting the full time, and the asserts decide which outcome was expected.
        for (i in 0 until 60) {
            if (activity.isFinishing || ShadowAlertDialog.getLatestAlertDialog() != null) break
            Thread.sleep(100)
            idle()
        }
        return activity
    }

    /**
     * A getter, so each read builds a manager over the current test application's preferences.
     */
    private val prefs get() = SharedPreferencesManager(App.instance)

    @Test
    fun adviceIsStoredAndTheTryOnOpens() {
        val activity = analyse(FaceInput())
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(AugmentationActivity::class.java.name, next.component?.className)
        // The try-on is started with FLAG_ACTIVITY_CLEAR_TASK, so the analysis screens are removed
        // from the task beneath it.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(activity.isFinishing)
        // After a first analysis, the recommended and preferred values both hold the same advice.
        assertEquals("HIGH_ARCH", prefs.recommendedShape)
        assertEquals("auburn", prefs.recommendedColor)
        assertEquals("HIGH_ARCH", prefs.preferredShape)
        assertEquals("auburn", prefs.preferredColor)
        assertTrue(prefs.faceAnalyzed)
    }

    @Test
    fun aPhotoWithoutTwoBrowsShowsAnErrorAndCloses() {
        // An empty right brow list and one left rectangle give a photo with a single dark brow.
        val activity = analyse(FaceInput(rightBrow = listOf(), leftBrow = listOf(RectF(69f, 106f, 154f, 117f))))
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(prefs.faceAnalyzed)
        // Nothing is stored before the error. Dismissing the dialog is what finishes the screen.
        assertEquals("", prefs.recommendedShape)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aRecreatedScreenReleasesTheFirstRun() {
        val controller = start(FaceInput())
        val viewModel = controller.get().viewModel
        // recommender is private, so reflection reads it in order to inspect its disposables after
        // the recreate.
        val recommender = AnalyzeImageViewModel::class.java.getDeclaredField("recommender").apply { isAccessible = true }
        val first = recommender.get(viewModel) as Recommender
        // A configuration change: the kept view model gets the data again and runs anew
        controller.recreate()
        assertSame(viewModel, controller.get().viewModel)
        // A size of 0 means the first run's subscriptions were disposed when the kept view model
        // started its new run.
        assertEquals(0, first.disposables.size())
    }

    @Test
    fun leavingTheScreenStopsTheAnalysis() {
        // The io work waits until the screen is gone, so the run cannot end before it
        val gate = CountDownLatch(1)
        val pool = Executors.newCachedThreadPool()
        // Every io task is wrapped to block on the latch on a pool thread. The screen is destroyed
        // before countDown, so the work can only go on after the view model has been cleared.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.from { work -> pool.execute { gate.await(); work.run() } } }
        try {
            start(FaceInput()).pause().stop().destroy()
            gate.countDown()
            // The view model is cleared with the screen, and its run with it: no advice is stored
            for (i in 0 until 50) {
                Thread.sleep(100)
                idle()
            }
        } finally {
            // In finally, so the default schedulers come back for later tests even if the body
            // throws.
            RxJavaPlugins.reset()
            pool.shutdown()
        }
        assertFalse(prefs.faceAnalyzed)
    }
}
