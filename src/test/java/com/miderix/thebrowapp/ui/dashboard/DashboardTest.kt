/*
 * Drives DashboardActivity under Robolectric and checks where each card, the campaign carousel,
 * the consultation button and the mirror tab lead, by reading the next started intent after each
 * click. start grants the camera permission, sets up the activity and idles. clickAndNext clicks a
 * view, idles and pops the next started intent, so each call consumes one intent in the order the
 * clicks happen. Preferences stored before start decide which screen the face analysis card and
 * the mirror tab open. The e-mail test points thebrowapp.firestore.dir at a temporary folder and
 * checks the emails.json written there.
 */
package com.miderix.thebrowapp.ui.dashboard

import android.Manifest
import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.firestore.FirebaseFirestore
import com.miderix.thebrowapp.AppTestBase
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.miderix.thebrowapp.data.model.recreation.Product
import com.miderix.thebrowapp.ui.face_analysis.FaceAnalysisActivity
import com.miderix.thebrowapp.ui.goldenratio.GoldenRatioActivity
import com.miderix.thebrowapp.ui.introduction.IntroRecreationActivity
import com.miderix.thebrowapp.ui.mastery.selected.LooksMasteryActivity
import com.miderix.thebrowapp.ui.profile.ProfileActivity
import com.miderix.thebrowapp.ui.recreate.RecreateActivity
import com.miderix.thebrowapp.ui.recreate.productdetails.ProductDetailsActivity
import com.miderix.thebrowapp.offlinePicasso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The home screen's cards, campaign carousel, consultation link and mirror tab. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest : AppTestBase() {
    /**
     * The e-mail test sets this folder's path as thebrowapp.firestore.dir, so the emails.json
     * written into it is the document a send appends to. JUnit deletes the folder after each test.
     */
    @get:Rule
    val server = TemporaryFolder()
    /**
     * Read through a getter, so each use gets the application of the test that is running.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun emptyCacheOfflineImages() {
        // Clears Firestore's local persistence before every test, so data cached by an earlier
        // test cannot satisfy this one's reads.
        FirebaseFirestore.getInstance().clearPersistence()
        offlinePicasso()
    }

    private fun start(): DashboardActivity {
        // The permission is granted before setup, so the screen starts as it would for a user who
        // has already allowed the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        idle()
        return activity
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call sees the intent of its own
     * click and not an earlier one. If the click started nothing, it returns null and the caller's
     * check fails.
     */
    private fun DashboardActivity.clickAndNext(id: Int): Intent {
        findViewById<View>(id).performClick()
        idle()
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun dashboardCardsCarouselAndConsultation() {
        val activity = start()
        // The bundled content has two campaigns running today (products 2 and 8), one ended and one not started.
        val list = activity.findViewById<RecyclerView>(R.id.campaignList)
        assertEquals(View.VISIBLE, list.visibility)
        // Expecting exactly 2 checks that the ended campaign and the not-yet-started one are left
        // out of the list.
        assertEquals(2, list.adapter!!.itemCount)
        // findViewHolderForAdapterPosition returns null unless the row has been laid out, which
        // setup and idle provide here. Position 0 is expected to hold product 2.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(ProductDetailsActivity::class.java.name, details.component?.className)
        // The details screen receives the product as a Parcelable under the key "product". An id
        // of 2 with isNew true shows the first running campaign was the one opened.
        val product = details.getParcelableExtra<Product>("product")!!
        assertEquals(2, product.id)
        assertEquals(true, product.isNew)

        // With no stored face analysis, the card shows the face analysis title and opens
        // FaceAnalysisActivity. The next test covers the analysed case.
        assertEquals(app.getString(R.string.dashboard_face_analysis_title), activity.findViewById<TextView>(R.id.faceAnalysisTitleTxt).text.toString())
        assertEquals(FaceAnalysisActivity::class.java.name, activity.clickAndNext(R.id.faceAnalysisCard).component?.className)
        // Each clickAndNext pops its own intent, so every assert here pairs one card with the
        // screen that card opened.
        assertEquals(LooksMasteryActivity::class.java.name, activity.clickAndNext(R.id.recreateCard).component?.className)
        assertEquals(GoldenRatioActivity::class.java.name, activity.clickAndNext(R.id.conceptCard).component?.className)
        assertEquals(ProfileActivity::class.java.name, activity.clickAndNext(R.id.profileBtn).component?.className)

        // The device country (US) picks its consultation page, opened through a chooser.
        val chooser = activity.clickAndNext(R.id.appointmentBtn)
        // The consultation address is wrapped in an ACTION_CHOOSER intent, so the URL is read from
        // the chooser's EXTRA_INTENT rather than from the chooser's own data.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("https://example.com/consultation/us", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
    }

    @Test
    fun faceAnalysisCardOpensTryOnOnceAnalysed() {
        // Set before start so the card reads the flag when it binds: the title switches to the
        // augmentation one and a click opens the try-on screen.
        SharedPreferencesManager(app).faceAnalyzed = true
        val activity = start()
        assertEquals(app.getString(R.string.dashboard_augmentation_title), activity.findViewById<TextView>(R.id.faceAnalysisTitleTxt).text.toString())
        assertEquals("com.miderix.thebrowapp.ui.augmentation.AugmentationActivity", activity.clickAndNext(R.id.faceAnalysisCard).component?.className)
    }

    @Test
    fun mirrorTabOpensTheIntroFirstThenTheMirror() {
        val prefs = SharedPreferencesManager(app)
        // The stored experience answer of 3 becomes the first part of the technique id. The other
        // two parts come from the defaults, giving "3-3-1".
        prefs.surveyUserExperience = 3
        var activity = start()
        // Setting selectedItemId selects the tab as a tap would. The same activity instance is
        // used for both selections in this test.
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.mirror
        idle()
        var next = shadowOf(activity).nextStartedActivity
        assertEquals(IntroRecreationActivity::class.java.name, next.component?.className)
        // Unanswered survey questions take their defaults (brow state 3, target 1).
        assertEquals("3-3-1", next.getStringExtra("technique_id"))

        // Once the intro is marked as shown, the same tab goes straight to RecreateActivity and
        // passes the same technique id.
        prefs.mirrorIntroShown = true
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.mirror
        idle()
        next = shadowOf(activity).nextStartedActivity
        assertEquals(RecreateActivity::class.java.name, next.component?.className)
        assertEquals("3-3-1", next.getStringExtra("technique_id"))
    }

    @Test
    fun storedEmailIsSyncedOnceASendSucceeds() {
        val prefs = SharedPreferencesManager(app)
        // A stored address with userEmailWasSynced still false is what the dashboard tries to send
        // when it starts.
        prefs.userEmail = "ana@example.com"
        // The e-mails document does not exist yet: the send fails and is retried on the next visit.
        System.setProperty("thebrowapp.firestore.dir", server.root.path)
        start()
        assertFalse(prefs.userEmailWasSynced)

        // Writing the document under this key lets the second start's send succeed. The stored
        // address is appended after the existing entry, and only then is the synced flag set.
        val emails = File(server.root, "emails.json")
        emails.writeText("""{"Yme9QcAnoxdZnzFjnxih": {"emails": ["bo@example.com"]}}""")
        start()
        assertTrue(prefs.userEmailWasSynced)
        // Whitespace is stripped so the check does not depend on how the rewritten JSON is
        // formatted.
        assertTrue(emails.readText().replace(Regex("\\s"), "").contains("""["bo@example.com","ana@example.com"]"""))
    }
}
