/*
 * Runs CaptureActivity with GlRecorder shadowing GLES20, so every glReadPixels returns a fixed
 * frame: red in its lower half, blue above. The "thebrowapp.camera.input" property points at an
 * empty temporary folder, or at a missing path for a camera that cannot open. capture() builds the
 * activity and makes the GL surface calls by hand with GlRecorder's proxy GL10 and config. Each
 * test then clicks capture and calls onDrawFrame itself, polling until the next screen starts. The
 * tests cover the path through ConfirmationActivity to sharing and products, a failed write
 * followed by a retry, learn more with no technique, one photo per click, and a camera that cannot
 * open.
 */
package com.miderix.thebrowapp.ui.confirmation

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.miderix.thebrowapp.AppTestBase
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.miderix.thebrowapp.common.rendering.GlRecorder
import com.miderix.thebrowapp.ui.confirmation.capture.CaptureActivity
import com.miderix.thebrowapp.ui.recreate.products.ProductsActivity
import androidx.core.content.FileProvider
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Capture from the mirror's camera, then the confirmation screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [GlRecorder::class])
class CaptureActivityTest : AppTestBase() {
    /**
     * A new folder for each test, deleted afterwards; each camera input is a subfolder of it, or a
     * missing path inside it.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Runs before any activity is built, so image loading and file sharing have their provider and
     * fresh roots.
     */
    @Before
    fun imageLoader() {
        // Android creates the image loader's provider at start; Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.miderix.thebrowapp.com.squareup.picasso")
        // FileProvider caches its roots per authority in a static map; each test has its own data dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * The surface is created and then sized, in the order a GL view would call them; 8 by 6 is the
     * frame glReadPixels is asked for, so the saved photo is 8 pixels wide.
     */
    private fun capture(): CaptureActivity {
        // As RecreateActivity's capture button opens it: no extras.
        val activity = Robolectric.buildActivity(CaptureActivity::class.java).setup().get()
        activity.onSurfaceCreated(GlRecorder.gl, GlRecorder.config)
        activity.onSurfaceChanged(GlRecorder.gl, 8, 6)
        return activity
    }

    /**
     * Polls at most 100 times, 20 ms apart, so about 2 s, idling between checks; once done()
     * holds, the remaining rounds do nothing.
     */
    private fun waitFor(done: () -> Boolean) = repeat(100) { if (!done()) { Thread.sleep(20); idle() } }

    @Test
    fun capturedFrameIsSavedSharedAndLeadsToProducts() {
        // The camera runs; no face is needed for a photo.
        System.setProperty("thebrowapp.camera.input", tmp.newFolder().path)
        val activity = capture()
        // The click alone writes nothing; the frame is read during the next onDrawFrame, as
        // oneClickTakesOnePhotoAndNoCameraTakesNone checks.
        activity.findViewById<View>(R.id.captureBtn).performClick()
        activity.onDrawFrame(GlRecorder.gl)
        // peek leaves the intent queued, so nextStartedActivityForResult below still receives it.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ConfirmationActivity::class.java.name, next.intent.component!!.className)
        assertEquals(100, next.requestCode)
        // The GL frame, bottom row first, becomes an upright photo: red below, blue above.
        val photo = File(activity.cacheDir, "confirmation.jpg").inputStream().use { BitmapFactory.decodeStream(it) }
        assertEquals(8, photo.width)
        // Worked through: the height is 6, so GL rows 0 to 2 (row < 3) are red and are the bottom
        // rows; flipped upright they become y 3 to 5, so y = 5 is red and y = 0 is blue.
        assertTrue(Color.red(photo.getPixel(4, 5)) > 200 && Color.blue(photo.getPixel(4, 5)) < 50)
        assertTrue(Color.blue(photo.getPixel(4, 0)) > 200 && Color.red(photo.getPixel(4, 0)) < 50)

        // Built from the same intent the capture screen started, so it shows the photo just saved.
        val confirmation = Robolectric.buildActivity(ConfirmationActivity::class.java, next.intent).setup().get()
        idle()
        confirmation.findViewById<View>(R.id.shareBtn).performClick()
        val share = shadowOf(confirmation).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Uri.parse("content://com.miderix.thebrowapp/cache/confirmation.jpg"), share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        confirmation.findViewById<View>(R.id.learnMoreBtn).performClick()
        // learn more opens the product list for the survey's technique.
        val products = shadowOf(confirmation).nextStartedActivity
        assertEquals(ProductsActivity::class.java.name, products.component!!.className)
        // The survey's technique (default answers: 2-3-1).
        assertEquals(arrayListOf(5, 1, 3, 6), products.getSerializableExtra("product_ids"))
    }

    @Test
    fun failedSaveShowsAnErrorAndTheNextClickTakesThePhoto() {
        System.setProperty("thebrowapp.camera.input", tmp.newFolder().path)
        val activity = capture()
        // A folder in the photo's place makes the write fail.
        val photo = File(activity.cacheDir, "confirmation.jpg").apply { mkdirs() }
        activity.findViewById<View>(R.id.captureBtn).performClick()
        activity.onDrawFrame(GlRecorder.gl)
        // Waits until the latest dialog exists and is no longer showing; the assertion below fails
        // if none ever appeared.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == false }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(activity.getString(R.string.error_general), activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())

        // With the folder gone the path can be written again, and the retry works: a failed save
        // does not block the next capture.
        photo.delete()
        activity.findViewById<View>(R.id.captureBtn).performClick()
        activity.onDrawFrame(GlRecorder.gl)
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(ConfirmationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun learnMoreWithNoTechniqueFoundOpensNothing() {
        // Answers whose technique (9-3-1) is neither in the content nor in the bundled copy.
        SharedPreferencesManager(RuntimeEnvironment.getApplication()).surveyUserExperience = 9
        // Built with no extras, as nothing from a capture is needed to reach learn more.
        val confirmation = Robolectric.buildActivity(ConfirmationActivity::class.java).setup().get()
        idle()
        confirmation.findViewById<View>(R.id.learnMoreBtn).performClick()
        assertNull(shadowOf(confirmation).nextStartedActivity)
    }

    @Test
    fun oneClickTakesOnePhotoAndNoCameraTakesNone() {
        System.setProperty("thebrowapp.camera.input", tmp.newFolder().path)
        val activity = capture()
        activity.onDrawFrame(GlRecorder.gl)
        idle()
        // A frame drawn before any click saves no file.
        assertFalse(File(activity.cacheDir, "confirmation.jpg").exists())
        activity.findViewById<View>(R.id.captureBtn).performClick()
        activity.onDrawFrame(GlRecorder.gl)
        // Two frames follow one click, but after the single started screen is taken off the queue,
        // idling adds no second one.
        activity.onDrawFrame(GlRecorder.gl)
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        shadowOf(activity).nextStartedActivity
        idle()
        assertNull(shadowOf(activity).nextStartedActivity)

        // A camera that cannot open gives no session, so a click captures nothing.
        System.setProperty("thebrowapp.camera.input", File(tmp.root, "missing").path)
        val blind = capture()
        blind.findViewById<View>(R.id.captureBtn).performClick()
        blind.onDrawFrame(GlRecorder.gl)
        idle()
        assertNull(shadowOf(blind).nextStartedActivity)
    }
}
