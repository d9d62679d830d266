/*
 * Robolectric tests of the survey: tapping answer views stores each answer in
 * SharedPreferencesManager, and getCompositeId joins three of them as experience-state-target into
 * the technique id. A full run walks four pager pages and ends by finishing with RESULT_OK and
 * starting the face-analysis intro on a cleared task. Opened from the profile, the survey starts
 * from the answers already stored, and closing it saves the visible page and only finishes. The
 * preferences are shared across tests through the application, and each test reads and writes them
 * through a new manager.
 */
package com.miderix.thebrowapp.ui.survey

import android.app.Activity
import android.content.Intent
import android.view.View
import org.robolectric.RuntimeEnvironment
import androidx.viewpager.widget.ViewPager
import com.miderix.thebrowapp.AppTestBase
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.miderix.thebrowapp.common.helpers.getCompositeId
import com.miderix.thebrowapp.ui.introduction.IntroFaceAnalysisActivity
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The four survey pages store their answers, which give the technique id, and the survey ends at the face-analysis intro. */
@RunWith(RobolectricTestRunner::class)
class SurveyActivityTest : AppTestBase() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each call builds a new manager, and the profile test relies on a value written through one
     * instance being read through another.
     */
    private fun prefs() = SharedPreferencesManager(app)

    /** The hair-colour icons load through Picasso, whose provider the platform starts before the app. */
    @Before
    fun picassoProvider() {
        // The provider is registered under the package name plus ".com.squareup.picasso", so
        // Picasso is set up before any page loads an icon.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "${app.packageName}.com.squareup.picasso")
    }

    /**
     * Every tap is followed by idle(), so page changes and stored answers are in place for the
     * next step.
     */
    private fun Activity.tap(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun answersAreStoredAndSurveyEndsAtFaceAnalysisIntro() {
        val survey = Robolectric.buildActivity(SurveyActivity::class.java).setup().get()
        idle()
        // Continue is disabled until an answer is chosen on the first page.
        assertFalse(survey.findViewById<View>(R.id.continueBtn).isEnabled)
        // option2 stores experience 2, caramel stores hair colour 4, full stores brow state 3 and
        // fuller_looking stores target 5.
        survey.tap(R.id.option2)
        assertTrue(survey.findViewById<View>(R.id.continueBtn).isEnabled)
        survey.tap(R.id.continueBtn)
        survey.tap(R.id.caramel)
        survey.tap(R.id.nextBtn)
        survey.tap(R.id.full)
        survey.tap(R.id.nextBtn)
        survey.tap(R.id.fuller_looking)
        // Pages are indexed 0 to 3, so the fourth page is item 3.
        assertEquals(3, survey.findViewById<ViewPager>(R.id.viewPager).currentItem)
        // The pager must end at or above the top of the next button, so the button covers no page
        // content.
        assertTrue(survey.findViewById<View>(R.id.viewPager).bottom <= survey.findViewById<View>(R.id.nextBtn).top)
        survey.tap(R.id.nextBtn)

        with(prefs()) {
            assertEquals(listOf(2, 4, 3, 5), listOf(surveyUserExperience, surveyHairColor, surveyEyebrowsState, surveyEyebrowsTarget))
            // "2-3-5" is experience 2, state 3 and target 5, with hair colour 4 left out.
            assertEquals("2-3-5", getCompositeId(app))
        }
        assertEquals(Activity.RESULT_OK, shadowOf(survey).resultCode)
        assertTrue(survey.isFinishing)
        val next = shadowOf(survey).nextStartedActivity
        assertEquals(IntroFaceAnalysisActivity::class.java.name, next.component?.className)
        // The mask tests only the CLEAR_TASK bit, so other flags on the intent don't affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    /** Unanswered parts fall back to 2 (experience), 3 (brow state), 1 (target); hair colour is not part of the id. */
    @Test
    fun compositeIdFallsBackPerUnansweredPart() {
        with(prefs()) {
            // With nothing answered, each part falls back: experience 2, state 3, target 1.
            assertEquals("2-3-1", getCompositeId(app))
            // Hair colour 7 does not appear in the id, which reads "1-3-4".
            surveyUserExperience = 1; surveyHairColor = 7; surveyEyebrowsTarget = 4
            assertEquals("1-3-4", getCompositeId(app))
            // A target of -1 counts as unanswered and gives 1, while state 2 now replaces its
            // fallback 3.
            surveyEyebrowsState = 2; surveyEyebrowsTarget = -1
            assertEquals("1-2-1", getCompositeId(app))
        }
    }

    @Test
    fun fromProfileCloseSavesVisiblePageAndJustFinishes() {
        // The experience stored in advance (3) makes continue enabled as soon as the page opens.
        prefs().surveyUserExperience = 3
        val intent = Intent(app, SurveyActivity::class.java).putExtra("from_profile", true)
        val survey = Robolectric.buildActivity(SurveyActivity::class.java, intent).setup().get()
        idle()
        assertTrue(survey.findViewById<View>(R.id.continueBtn).isEnabled)
        assertEquals(View.GONE, survey.findViewById<View>(R.id.skipBtn).visibility)
        survey.tap(R.id.option1)
        // Close saves option1's experience, 1, without continue being tapped.
        survey.tap(R.id.closeBtn)
        assertEquals(1, prefs().surveyUserExperience)
        assertEquals(Activity.RESULT_OK, shadowOf(survey).resultCode)
        assertTrue(survey.isFinishing)
        // No activity is started, unlike the end of a first-run survey.
        assertNull(shadowOf(survey).nextStartedActivity)
    }
}
