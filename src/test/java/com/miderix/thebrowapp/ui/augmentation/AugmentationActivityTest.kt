package com.miderix.thebrowapp.ui.augmentation

import android.Manifest
import android.view.View
import android.view.ViewStub
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.miderix.thebrowapp.AppTestBase
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.miderix.thebrowapp.data.PickerItem
import com.miderix.thebrowapp.data.model.augmentation.Stencil
import com.pelvalia.facecakemanager.FCView
import com.pelvalia.facecakemanager.ModelAccessDenied
import com.pelvalia.facecakemanager.ModelStatusListener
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

/** Job 8: the try-on screen as the dashboard opens it after an analysis; no licence signature ships. */
@RunWith(RobolectricTestRunner::class)
class AugmentationActivityTest : AppTestBase() {
    private val prefs get() = KoinContextHandler.get().get<SharedPreferencesManager>()

    @Before
    fun analysedFace() {
        // FCView renders on every Choreographer frame: frames 16 ms apart, as on a device.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        prefs.apply {
            recommendedShape = "HIGH_ARCH"; recommendedColor = "taupe"
            preferredShape = "MEDIUM_ARCH"; preferredColor = "ebony"; faceAnalyzed = true
        }
    }

    @Test
    fun licenceRefusesSoNothingIsTriedOn() {
        val activity = Robolectric.buildActivity(AugmentationActivity::class.java).setup().get()
        idle()
        // onCreate stops at the refused licence: no carousels, no snapshot button, no popup.
        assertNull(activity.findViewById<RecyclerView>(R.id.shapeList).adapter)
        assertNull(activity.findViewById<RecyclerView>(R.id.shadeList).layoutManager)
        assertFalse(activity.findViewById<View>(R.id.selectedShape).hasOnClickListeners())
        assertTrue(activity.findViewById<View>(R.id.popUpStub) is ViewStub)
        assertNull(shadowOf(activity).nextStartedActivity)
        // A SKU set the way tryOn sets it ends in ModelAccessDenied.
        val errors = mutableListOf<Exception>()
        activity.findViewById<FCView>(R.id.fcView).manager.managerOptions.apply {
            statusListener = object : ModelStatusListener {
                override fun onDownloadingModel(sku: String) {}
                override fun onModelReady(skus: List<String>) = throw AssertionError("model loaded: $skus")
                override fun onError(skus: List<String>, error: Exception) { errors += error }
            }
            SKUs = listOf("high-taupe")
        }
        idle()
        assertTrue(errors.single() is ModelAccessDenied)
    }

    @Test
    fun carouselsMarkRecommendedAndPreferredWithTheAnalysisItemLast() {
        val viewModel = Robolectric.buildActivity(AugmentationActivity::class.java).setup().get().viewModel
        idle()
        val shapes = viewModel.shapes().value!!
        val shades = viewModel.shades().value!!
        assertEquals(listOf(Stencil.PETITE_ARCH, Stencil.SLIM_HIGH_ARCH, Stencil.MEDIUM_ARCH, Stencil.HIGH_ARCH, Stencil.FULL_ARCH, null), shapes.map { it.content })
        assertTrue(shapes.last().customAction)
        assertEquals(listOf(Stencil.HIGH_ARCH), shapes.filter { it.recommended }.map(PickerItem::content))
        assertEquals(listOf(Stencil.MEDIUM_ARCH), shapes.filter { it.selected }.map(PickerItem::content))
        assertEquals(listOf("taupe"), shades.filter { it.recommended }.map(PickerItem::content))
        assertEquals(listOf("ebony"), shades.filter { it.selected }.map(PickerItem::content))
        // The popup is asked for once, then marked shown.
        assertTrue(prefs.augmentationPopupDisplayed)
    }
}
