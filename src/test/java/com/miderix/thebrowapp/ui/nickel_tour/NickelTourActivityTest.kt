/*
 * Robolectric tests of the welcome tour activity. Opening it normally records in
 * SharedPreferencesManager that onboarding was used, and its skip and start buttons lead to the
 * name screen; opened with from_profile, it finishes instead of moving on. A third test pages
 * through the ViewPager and compares the page indicator, the start and skip buttons, and the
 * screen_view messages under the FirebaseAnalytics log tag against the expected page order. prefs
 * builds a new manager on the test application at each call.
 */
package com.miderix.thebrowapp.ui.nickel_tour

import android.content.Intent
import android.view.View
import org.robolectric.RuntimeEnvironment
import androidx.viewpager.widget.ViewPager
import android.widget.Button
import com.miderix.thebrowapp.AppTestBase
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.miderix.thebrowapp.ui.onboarding.OnBoardingNameActivity
import com.rd.PageIndicatorView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The welcome tour marks onboarding used and its exits lead on to the name screen, or back from the profile. */
@RunWith(RobolectricTestRunner::class)
class NickelTourActivityTest : AppTestBase() {
    private fun prefs() = SharedPreferencesManager(RuntimeEnvironment.getApplication())

    @Test
    fun skipMarksOnboardingUsedAndOpensNameScreen() {
        val tour = Robolectric.buildActivity(NickelTourActivity::class.java).setup().get()
        idle()
        // The flag is already set right after setup, before any button is pressed.
        assertTrue(prefs().onBoardingWasUsed)
        tour.findViewById<View>(R.id.skipBtn).performClick()
        assertEquals(OnBoardingNameActivity::class.java.name, shadowOf(tour).nextStartedActivity.component?.className)
        // Start is clicked too, although it stays invisible until the last page, because
        // performClick still runs its listener. nextStartedActivity then returns the intent from
        // this second click.
        tour.findViewById<View>(R.id.startBtn).performClick()
        assertEquals(OnBoardingNameActivity::class.java.name, shadowOf(tour).nextStartedActivity.component?.className)
    }

    @Test
    fun fromProfileEveryExitGoesBack() {
        val intent = Intent(RuntimeEnvironment.getApplication(), NickelTourActivity::class.java).putExtra("from_profile", true)
        val tour = Robolectric.buildActivity(NickelTourActivity::class.java, intent).setup().get()
        idle()
        // From the profile, the start button carries the OK string and skip is hidden. Close
        // finishes the activity without starting anything.
        assertEquals(tour.getString(R.string.alert_ok), tour.findViewById<Button>(R.id.startBtn).text.toString())
        assertFalse(tour.findViewById<View>(R.id.skipBtn).isShown)
        tour.findViewById<View>(R.id.closeBtn).performClick()
        assertTrue(tour.isFinishing)
        assertNull(shadowOf(tour).nextStartedActivity)
    }

    /** Five pages, five screen names: each settled page logs its own name (in page order) and only the last one shows Start. */
    @Test
    fun eachPageTracksItsScreenAndLastShowsStart() {
        // Logs are cleared first so that only this tour's analytics events are compared.
        ShadowLog.clear()
        val tour = Robolectric.buildActivity(NickelTourActivity::class.java).setup().get()
        idle()
        val pager = tour.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(5, pager.adapter!!.count)
        val dots = tour.findViewById<PageIndicatorView>(R.id.pagerIndicator)
        assertEquals(5, dots.count)
        // Page 0 is the initial page, so pages 1 to 4 are set without animation. On each one, the
        // indicator follows the pager, and start is visible only on page 4 and invisible on the
        // others.
        for (page in 1 until 5) {
            pager.setCurrentItem(page, false)
            idle()
            assertEquals(page, dots.selection)
            assertEquals(if (page == 4) View.VISIBLE else View.INVISIBLE, tour.findViewById<View>(R.id.startBtn).visibility)
        }
        // After the last page is reached, skip is gone and not merely invisible.
        assertEquals(View.GONE, tour.findViewById<View>(R.id.skipBtn).visibility)
        val names = listOf(R.string.analytics_nickel_tour_gr, R.string.analytics_nickel_tour_fa, R.string.analytics_nickel_tour_mirror,
            R.string.analytics_nickel_tour_mastery, R.string.analytics_nickel_tour_quiz).map { "screen_view {screen_name=${tour.getString(it)}}" }
        // distinct drops repeated events, so each of the five names must appear in the order it
        // was first logged.
        assertEquals(names, ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }.filter { it.startsWith("screen_view") }.distinct())
    }
}
