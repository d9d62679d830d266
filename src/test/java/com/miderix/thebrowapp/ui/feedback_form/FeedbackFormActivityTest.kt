/*
 * Fills in and submits FeedbackFormActivity, then checks what is stored in preferences and
 * appended to the feedback JSON document in a temporary folder. goOnline writes an empty feedback
 * array under a fixed document key and points thebrowapp.firestore.dir at the folder; the offline
 * test submits without calling it, so that send fails. storedFeedback parses the file and returns
 * the array as compact JSON for string comparison. After a failed send, feedbackSent stays false,
 * and setting up DashboardActivity is expected to send the kept feedback.
 */
package com.miderix.thebrowapp.ui.feedback_form

import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.JsonParser
import com.miderix.thebrowapp.AppTestBase
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.miderix.thebrowapp.ui.dashboard.DashboardActivity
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
import org.robolectric.RuntimeEnvironment
import java.io.File

/** A rating and message are stored and appended to the feedback document; a failed send is retried by the dashboard. */
@RunWith(RobolectricTestRunner::class)
class FeedbackFormActivityTest : AppTestBase() {
    /**
     * Holds feedback.json, the document goOnline creates and the sends append to. It is removed
     * after each test.
     */
    @get:Rule
    val server = TemporaryFolder()
    private val prefs get() = SharedPreferencesManager(RuntimeEnvironment.getApplication())
    /**
     * A getter, so the path always follows the current test's folder.
     */
    private val feedbackFile get() = File(server.root, "feedback.json")

    @Before
    fun emptyCacheOfflineImages() {
        FirebaseFirestore.getInstance().clearPersistence()
        offlinePicasso()
    }

    private fun goOnline() {
        // The document must already exist with an array, because a send appends to it.
        feedbackFile.writeText("""{"BexEkMMM0OKGYrMciVhZ": {"feedback": []}}""")
        System.setProperty("thebrowapp.firestore.dir", server.root.path)
    }

    /**
     * Reading the array back with toString gives compact JSON, so the expected strings contain no
     * whitespace.
     */
    private fun storedFeedback() = JsonParser.parseString(feedbackFile.readText()).asJsonObject
        .getAsJsonObject("BexEkMMM0OKGYrMciVhZ").getAsJsonArray("feedback").toString()

    private fun submit(rating: Float, message: String): FeedbackFormActivity {
        val form = Robolectric.buildActivity(FeedbackFormActivity::class.java).setup().get()
        val submit = form.findViewById<View>(R.id.submitBtn)
        form.findViewById<RatingBar>(R.id.ratingStars).rating = rating
        form.findViewById<EditText>(R.id.feedbackTxt).setText(message)
        // The button must be enabled once a rating and message are set, or the click below would
        // do nothing.
        assertTrue(submit.isEnabled)
        submit.performClick()
        idle()
        return form
    }

    @Test
    fun feedbackIsStoredAndSent() {
        goOnline()
        val form = submit(4f, "Lovely app")
        // A rating of 4f is stored as the integer 4, both in the document and in preferences.
        assertEquals("""[{"rating":4,"message":"Lovely app"}]""", storedFeedback())
        assertEquals(4, prefs.feedbackRating)
        assertEquals("Lovely app", prefs.feedbackMessage)
        assertTrue(prefs.feedbackSent)
        form.findViewById<View>(R.id.gotItBtn).performClick()
        assertTrue(form.isFinishing)
    }

    @Test
    fun secondTapBeforeTheFirstSendEndsKeepsOneCompletionScreen() {
        val form = Robolectric.buildActivity(FeedbackFormActivity::class.java).setup().get()
        form.findViewById<RatingBar>(R.id.ratingStars).rating = 3f
        form.findViewById<View>(R.id.submitBtn).performClick()
        // Two clicks before any idle, so the second comes while the first send is still pending.
        // Only one completion screen is expected to show.
        form.findViewById<View>(R.id.submitBtn).performClick()
        idle()
        assertTrue(form.findViewById<View>(R.id.gotItBtn).isShown)
    }

    @Test
    fun failedFeedbackIsKeptAndSentOnTheNextDashboardVisit() {
        // Offline: the send fails, the form still completes and the feedback stays marked unsent.
        val form = submit(0f, "No stars")
        assertTrue(form.findViewById<View>(R.id.gotItBtn).isShown)
        assertFalse(prefs.feedbackSent)
        assertEquals("No stars", prefs.feedbackMessage)

        goOnline()
        Robolectric.buildActivity(DashboardActivity::class.java).setup()
        idle()
        // With zero stars, the rating is left out of the sent entry and only the message is sent.
        assertEquals("""[{"message":"No stars"}]""", storedFeedback())
        assertTrue(prefs.feedbackSent)
    }
}
