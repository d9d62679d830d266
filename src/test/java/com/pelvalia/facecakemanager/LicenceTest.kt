package com.pelvalia.facecakemanager

import android.view.SurfaceView
import com.miderix.thebrowapp.AppTestBase
import com.pelvalia.cdnstub.LocalCdnServer
import com.pelvalia.facecakemanager.licensing.ValidationResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 22: no signature ships, so the gate the app calls refuses and SKUs end in ModelAccessDenied before anything is fetched. */
@RunWith(RobolectricTestRunner::class)
class LicenceTest : AppTestBase() {
    @Test
    fun withoutASignatureSkusAreDeniedAndNothingIsFetched() {
        val cdn = LocalCdnServer().start()
        try {
            System.setProperty("facecake.cdn.url", cdn.url)
            val screen = tryOnScreen()
            val activity = screen.get()
            val fcView = screen.fcView
            assertEquals(ValidationResult.CANNOT_READ_SIGNATURE_FILE, fcView.manager.validateBundle(activity.assets, "com.miderix.browapp"))
            val heard = Heard().also { fcView.manager.managerOptions.statusListener = it }
            fcView.manager.managerOptions.SKUs = listOf("full-chocolate", "high-taupe")
            idle()
            assertTrue(heard.errors.single() is ModelAccessDenied)
            assertTrue(heard.ready.isEmpty() && heard.downloading.isEmpty())
            // Neither the layout (one view per SKU) nor the CDN was touched.
            assertEquals(1, fcView.manager.field<List<SurfaceView>>("surfaceViews").size)
            assertTrue(cdn.requests.isEmpty())
        } finally {
            cdn.stop()
        }
    }
}
