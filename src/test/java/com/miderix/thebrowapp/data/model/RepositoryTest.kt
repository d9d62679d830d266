/*
 * Checks the Repository taken from Koin against content written to a temporary folder that stands
 * in for the Firestore server. syncFromServer copies the nomenclature and technique JSON from the
 * test resources into that folder, points the "thebrowapp.firestore.dir" property at it, then
 * calls sync and idles. The first test builds the dashboard on synced content, follows its product
 * and appointment clicks, and reads the analytics lines back from the log. The second counts
 * failure callbacks before and after a sync, then checks the bundled asset readers on their own.
 */
package com.miderix.thebrowapp.data.model

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.miderix.thebrowapp.AppTestBase
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.helpers.getJsonFromAssets
import com.miderix.thebrowapp.common.helpers.getNomenclatures
import com.miderix.thebrowapp.common.helpers.getTechnique
import com.miderix.thebrowapp.data.model.recreation.Product
import com.miderix.thebrowapp.ui.dashboard.DashboardActivity
import com.miderix.thebrowapp.offlinePicasso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.android.ext.android.getKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

/** Content synced from Firestore feeds the screens through the cache, the bundled JSON stands in without it; analytics are logged. */
@RunWith(RobolectricTestRunner::class)
class RepositoryTest : AppTestBase() {
    /**
     * Gives each test a new folder that is deleted afterwards, so one test's server files never
     * reach another.
     */
    @get:Rule
    val server = TemporaryFolder()
    /**
     * Both are getters, so each use resolves the application and Koin graph of the test that is
     * running, not one captured when the class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val repository get() = app.getKoin().get<Repository>()

    /**
     * Clearing Firestore persistence before each test is what lets cacheReadsAndTheirFallbacks
     * start from an empty cache.
     */
    @Before
    fun emptyCacheOfflineImages() {
        FirebaseFirestore.getInstance().clearPersistence()
        offlinePicasso()
    }

    /**
     * The order matters: the files must exist and the property must be set before sync reads them,
     * and the idle lets queued work finish so callers see synced content.
     */
    private fun syncFromServer() {
        listOf("nomenclatures.json", "techniques.json").forEach {
            // The !! ends the test at once if a resource is missing from the test classpath.
            File(server.root, it).writeText(javaClass.getResource("/content/$it")!!.readText())
        }
        System.setProperty("thebrowapp.firestore.dir", server.root.path)
        repository.sync()
        idle()
    }

    @Test
    fun syncedContentFeedsTheDashboardAndScreensAreLogged() {
        // The sync runs before the dashboard is built, so its list is filled from synced content.
        syncFromServer()
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        idle()
        val list = dashboard.findViewById<RecyclerView>(R.id.campaignList)
        assertEquals(1, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // nextStartedActivity takes the intent off the queue, so the next read gets the one the
        // appointment button starts.
        assertEquals("Test Gel", shadowOf(dashboard).nextStartedActivity.getParcelableExtra<Product>("product")!!.name)
        dashboard.findViewById<View>(R.id.appointmentBtn).performClick()
        // The started intent wraps another in EXTRA_INTENT, and that inner intent's data must be
        // the synced link.
        assertEquals("https://example.com/synced", shadowOf(dashboard).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)

        val logs = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        assertTrue(logs.contains("screen_view {screen_name=${app.getString(R.string.analytics_dashboard)}}"))
        assertTrue(logs.contains("dashboard_click_product {product_name=Test Gel}"))
    }

    @Test
    fun cacheReadsAndTheirFallbacks() {
        // The counter is shared by both phases, so it adds up: 2 misses on the empty cache, then 2
        // more after the sync, giving 4.
        var failures = 0
        // Before any sync the cache is empty: every read reports a failure.
        repository.getNomenclature({ }, { failures++ })
        repository.getTechnique("1-1-1", { }, { failures++ })
        idle()
        assertEquals(2, failures)

        syncFromServer()
        var productIds: List<Int>? = null
        repository.getTechnique("1-1-1", { productIds = it.techniqueProductIds }, { failures++ })
        // This id misses after the sync, yet the bundled copy below has it with steps 1 to 4, so
        // the two sources differ.
        repository.getTechnique("2-3-1", { }, { failures++ })
        // A video is found only in the requested language.
        var title: String? = null
        repository.getVideo(90, "en", { title = it.title }, { failures++ })
        repository.getVideo(90, "de", { }, { failures++ })
        // None of the callbacks fire until the test idles, so every assertion comes after this
        // call.
        idle()
        assertEquals(listOf(42), productIds)
        assertEquals("Gel", title)
        assertEquals(4, failures)

        // The bundled fallback: the first nomenclature, techniques by id, null for what is missing.
        assertEquals(10, app.getNomenclatures().products.size)
        assertEquals(listOf(1, 2, 3, 4), app.getTechnique("2-3-1")!!.techniqueSteps.map { it.stepId })
        assertNull(app.getTechnique("9-9-9"))
        // A missing asset file gives null, not an exception.
        assertNull(app.getJsonFromAssets("db/missing_export.json"))
    }
}
