/*
 * Runs the try-on screen with the camera permission granted and preferences as an analysis leaves
 * them: HIGH_ARCH and taupe recommended, MEDIUM_ARCH and ebony preferred. The first test points
 * the "facecake.cdn.url" property at a local CDN stub. It checks that onCreate sets up no UI, then
 * drives the FCView manager directly to show that setting SKUs ends in one ModelAccessDenied and
 * no download. The other two tests read the view model's shape and shade pickers. These show where
 * the analysis item goes (it has customAction and null content) and which entries are marked
 * recommended or selected.
 */
package com.miderix.thebrowapp.ui.augmentation

import android.Manifest
import android.view.SurfaceView
import android.view.View
import android.view.ViewStub
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.miderix.thebrowapp.AppTestBase
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.miderix.thebrowapp.data.PickerItem
import com.miderix.thebrowapp.data.model.augmentation.Stencil
import com.pelvalia.cdnstub.LocalCdnServer
import com.pelvalia.facecakemanager.FCView
import com.pelvalia.facecakemanager.Heard
import com.pelvalia.facecakemanager.ModelAccessDenied
import com.pelvalia.facecakemanager.field
import com.pelvalia.facecakemanager.licensing.ValidationResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** The try-on screen as the dashboard opens it after an analysis; no licence signature ships. */
@RunWith(RobolectricTestRunner::class)
class AugmentationActivityTest : AppTestBase() {
    /**
     * Resolved from the current Koin context on each use, so it is the same
     * SharedPreferencesManager the screen reads.
     */
    private val prefs get() = KoinContextHandler.get().get<SharedPreferencesManager>()

    /**
     * Runs before any activity or view model is built, so they read these preferences at creation.
     */
    @Before
    fun analysedFace() {
        // FCView renders on every Choreographer frame: frames 16 ms apart, as on a device.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // Granted on the application's shadow before any activity exists.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        prefs.apply {
            recommendedShape = "HIGH_ARCH"; recommendedColor = "taupe"
            preferredShape = "MEDIUM_ARCH"; preferredColor = "ebony"; faceAnalyzed = true
        }
    }

    @Test
    fun licenceRefusesSoNothingIsTriedOn() {
        // The try/finally stops the stub even when an assertion fails, so it is not left running
        // for later tests.
        val cdn = LocalCdnServer().start()
        try {
            // The property is set before the activity is built, so any request the library made
            // would reach the stub and be recorded in cdn.requests.
            System.setProperty("facecake.cdn.url", cdn.url)
            val activity = Robolectric.buildActivity(AugmentationActivity::class.java).setup().get()
            idle()
            // onCreate stops at the refused licence: no carousels, no snapshot button, no popup.
            assertNull(activity.findViewById<RecyclerView>(R.id.shapeList).adapter)
            assertNull(activity.findViewById<RecyclerView>(R.id.shadeList).layoutManager)
            assertFalse(activity.findViewById<View>(R.id.selectedShape).hasOnClickListeners())
            assertTrue(activity.findViewById<View>(R.id.popUpStub) is ViewStub)
            assertNull(shadowOf(activity).nextStartedActivity)
            // The library's licence gate refuses: no <appId>.sig ships.
            val manager = activity.findViewById<FCView>(R.id.fcView).manager
            assertEquals(ValidationResult.CANNOT_READ_SIGNATURE_FILE, manager.validateBundle(activity.assets, "com.miderix.browapp"))
            // SKUs set the way tryOn sets them end in ModelAccessDenied.
            val heard = Heard().also { manager.managerOptions.statusListener = it }
            manager.managerOptions.SKUs = listOf("full-chocolate", "high-taupe")
            idle()
            // single() also requires that exactly one error was reported.
            assertTrue(heard.errors.single() is ModelAccessDenied)
            assertTrue(heard.ready.isEmpty() && heard.downloading.isEmpty())
            // Neither the layout (one view per SKU) nor the CDN was touched.
            assertEquals(1, manager.field<List<SurfaceView>>("surfaceViews").size)
            assertTrue(cdn.requests.isEmpty())
        } finally {
            cdn.stop()
        }
    }

    @Test
    fun carouselsMarkRecommendedAndPreferredWithTheAnalysisItemLast() {
        // setup() takes the activity through creation to resume; only its view model is kept here.
        val viewModel = Robolectric.buildActivity(AugmentationActivity::class.java).setup().get().viewModel
        idle()
        val shapes = viewModel.shapes().value!!
        val shades = viewModel.shades().value!!
        // Five stencils in a fixed order, then null for the analysis item, which comes last
        // because faceAnalyzed is true.
        assertEquals(listOf(Stencil.PETITE_ARCH, Stencil.SLIM_HIGH_ARCH, Stencil.MEDIUM_ARCH, Stencil.HIGH_ARCH, Stencil.FULL_ARCH, null), shapes.map { it.content })
        assertTrue(shapes.last().customAction)
        // recommended follows recommendedShape and selected follows preferredShape, so each mark
        // falls on exactly one shape.
        assertEquals(listOf(Stencil.HIGH_ARCH), shapes.filter { it.recommended }.map(PickerItem::content))
        assertEquals(listOf(Stencil.MEDIUM_ARCH), shapes.filter { it.selected }.map(PickerItem::content))
        assertEquals(listOf("taupe"), shades.filter { it.recommended }.map(PickerItem::content))
        assertEquals(listOf("ebony"), shades.filter { it.selected }.map(PickerItem::content))
        // The popup is asked for once, then marked shown.
        assertTrue(prefs.augmentationPopupDisplayed)
    }

    @Test
    fun beforeAnAnalysisTheAnalysisItemComesFirst() {
        prefs.faceAnalyzed = false
        // The view model is built directly after the preference changes, so it reads faceAnalyzed
        // as false.
        val viewModel = AugmentationViewModel()
        idle()
        val shapes = viewModel.shapes().value!!
        // The recommended and selected marks below stay the same as in the analysed case; only the
        // place of the analysis item changes.
        assertTrue(shapes.first().customAction)
        assertEquals(listOf(Stencil.HIGH_ARCH), shapes.filter { it.recommended }.map(PickerItem::content))
        assertEquals(listOf(Stencil.MEDIUM_ARCH), shapes.filter { it.selected }.map(PickerItem::content))
    }
}
