/*
 * Has the try-on view model save a snapshot to the cache, then builds AugmentationResultActivity
 * from the intent the try-on screen would send and follows its share, tutorial and recreate
 * buttons. The preferences start with HIGH_ARCH and taupe as both recommended and preferred. The
 * snapshot is taken after switching to FULL_ARCH and ebony, so FULL_ARCH and ebony in the
 * preferences can only come from the recreate click. Native graphics mode makes the bitmap's
 * encode and decode work on real pixels, which the width check relies on.
 */
package com.miderix.thebrowapp.ui.augmentation

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import com.miderix.thebrowapp.AppTestBase
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.miderix.thebrowapp.common.helpers.getCompositeId
import com.miderix.thebrowapp.data.model.augmentation.EyebrowData
import com.miderix.thebrowapp.data.model.augmentation.Stencil
import com.miderix.thebrowapp.ui.introduction.IntroRecreationActivity
import com.miderix.thebrowapp.ui.mastery.selected.LooksMasteryActivity
import com.miderix.thebrowapp.ui.recreate.RecreateActivity
import androidx.core.content.FileProvider
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

/** The try-on snapshot saved by AugmentationViewModel.saveImageToCache, then the result screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AugmentationResultActivityTest : AppTestBase() {
    /**
     * A getter, so each use reads the SharedPreferencesManager from the running test's Koin
     * context.
     */
    private val prefs get() = KoinContextHandler.get().get<SharedPreferencesManager>()

    /**
     * Runs before any activity is built, so the image loader's provider and FileProvider's roots
     * are ready when a screen needs them.
     */
    @Before
    fun analysedFace() {
        // Android creates the image loader's provider at start; Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.miderix.thebrowapp.com.squareup.picasso")
        // FileProvider caches its roots per authority in a static map; each test has its own data dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // The same frame pacing as the try-on test, since snapshotSaved builds that activity too.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // Preferred is set equal to recommended here, so a later FULL_ARCH and ebony can only come
        // from the result screen.
        prefs.apply {
            recommendedShape = "HIGH_ARCH"; recommendedColor = "taupe"
            preferredShape = "HIGH_ARCH"; preferredColor = "taupe"; faceAnalyzed = true
        }
    }

    /** The try-on screen's view model saves the snapshot; its write-completed event carries the chosen eyebrow. */
    private fun snapshotSaved(): Pair<Intent, File> {
        // Built for its view model, its cacheDir and as the context of the result intent.
        val tryOn = Robolectric.buildActivity(AugmentationActivity::class.java).setup().get()
        val viewModel = tryOn.viewModel
        viewModel.changeEyebrowShape(Stencil.FULL_ARCH)
        viewModel.changeEyebrowShade("ebony")
        // A 40 by 30 red bitmap; the 40 is checked again once the file is decoded.
        viewModel.saveImageToCache(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        var eyebrow: EyebrowData? = null
        // The observer is attached after the save call; LiveData hands a value already set to a
        // new observer at once, so an early write is not missed.
        viewModel.writeCompleted().observeForever { eyebrow = it }
        // Polls at most 100 times, 20 ms apart, so about 2 s, idling between checks; once eyebrow
        // is set the remaining rounds do nothing.
        repeat(100) { if (eyebrow == null) { Thread.sleep(20); idle() } }
        assertNotNull("write never completed", eyebrow)
        // As AugmentationActivity's writeCompleted observer opens the result screen.
        return Intent(tryOn, AugmentationResultActivity::class.java).putExtra("eyebrow_data", eyebrow) to File(tryOn.cacheDir, "augmented_eyebrow.jpg")
    }

    @Test
    fun resultSharesTheSnapshotAndRecreatesTheChosenEyebrow() {
        val (intent, file) = snapshotSaved()
        // A decoded width of 40 shows the cached file is the snapshot that was passed in.
        assertEquals(40, file.inputStream().use { BitmapFactory.decodeStream(it) }.width)
        val result = Robolectric.buildActivity(AugmentationResultActivity::class.java, intent).setup().get()

        result.findViewById<View>(R.id.shareBtn).performClick()
        val chooser = shadowOf(result).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared stream is a content URI under the app's authority with a cache path, not a
        // raw file path.
        assertEquals(Uri.parse("content://com.miderix.thebrowapp/cache/augmented_eyebrow.jpg"), share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        result.findViewById<View>(R.id.tutorialBtn).performClick()
        assertEquals(LooksMasteryActivity::class.java.name, shadowOf(result).nextStartedActivity.component!!.className)

        result.findViewById<View>(R.id.recreateBtn).performClick()
        // The click writes the shape and shade chosen on the try-on screen into the preferences
        // before it starts the next screen.
        assertEquals("FULL_ARCH", prefs.preferredShape)
        assertEquals("ebony", prefs.preferredColor)
        val recreate = shadowOf(result).nextStartedActivityForResult
        assertEquals(IntroRecreationActivity::class.java.name, recreate.intent.component!!.className)
        // getCompositeId is called after the click, so the expected id is built from the updated
        // preferences.
        assertEquals(prefs.getCompositeId(result), recreate.intent.getStringExtra("technique_id"))
        assertEquals(100, recreate.requestCode)

        // Once the mirror intro was shown, recreate opens the mirror itself.
        prefs.mirrorIntroShown = true
        result.findViewById<View>(R.id.recreateBtn).performClick()
        // This time the activity is started without a result; plain nextStartedActivity is used.
        assertEquals(RecreateActivity::class.java.name, shadowOf(result).nextStartedActivity.component!!.className)
    }
}
