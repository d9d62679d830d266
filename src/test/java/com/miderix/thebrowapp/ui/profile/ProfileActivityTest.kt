/*
 * A Robolectric test of the profile screen: it shows the stored name and an e-mail placeholder,
 * logs its screen_view, and each row starts its own screen. The rows that edit data start the
 * onboarding screens for a result with profile_edit set. The test changes preferences and then
 * feeds results back through the shadow's receiveResult, checking that the screen rereads them on
 * RESULT_OK but not on RESULT_CANCELED. The survey and tour rows pass from_profile, and the three
 * legal rows open WebActivity with a string resource id.
 */
package com.miderix.thebrowapp.ui.profile

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.miderix.thebrowapp.AppTestBase
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.miderix.thebrowapp.ui.feedback_form.FeedbackFormActivity
import com.miderix.thebrowapp.ui.nickel_tour.NickelTourActivity
import com.miderix.thebrowapp.ui.onboarding.OnBoardingEmailActivity
import com.miderix.thebrowapp.ui.onboarding.OnBoardingNameActivity
import com.miderix.thebrowapp.ui.survey.SurveyActivity
import com.miderix.thebrowapp.ui.web.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The profile shows the stored name and e-mail and opens the edit, survey, tour, feedback and web screens. */
@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest : AppTestBase() {
    @Test
    fun profileRowsOpenTheirScreens() {
        val prefs = SharedPreferencesManager(RuntimeEnvironment.getApplication())
        prefs.userName = "Ana"
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        idle()
        val shadow = shadowOf(profile)
        val emailTxt = profile.findViewById<TextView>(R.id.emailTxt)
        assertEquals("Ana", profile.findViewById<TextView>(R.id.nameTxt).text.toString())
        // With no e-mail stored, the row shows the placeholder string.
        assertEquals(profile.getString(R.string.profile_email_placeholder), emailTxt.text.toString())
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "screen_view {screen_name=${profile.getString(R.string.analytics_profile)}}" })

        // An e-mail can be added while none is stored; the saved one is shown on RESULT_OK and the row stops reacting.
        profile.findViewById<View>(R.id.emailArea).performClick()
        val email = shadow.nextStartedActivityForResult
        assertEquals(OnBoardingEmailActivity::class.java.name, email.intent.component?.className)
        // Request code 101 marks the e-mail edit. The stored e-mail is changed before the OK
        // result arrives, so the refreshed text can only come from preferences.
        assertEquals(101, email.requestCode)
        assertTrue(email.intent.getBooleanExtra("profile_edit", false))
        prefs.userEmail = "ana@example.com"
        shadow.receiveResult(email.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals("ana@example.com", emailTxt.text.toString())
        assertFalse(profile.findViewById<View>(R.id.emailArea).hasOnClickListeners())

        profile.findViewById<View>(R.id.nameArea).performClick()
        val name = shadow.nextStartedActivityForResult
        assertEquals(OnBoardingNameActivity::class.java.name, name.intent.component?.className)
        // The name edit uses request code 102. With RESULT_CANCELED, the Bea now in preferences is
        // not shown and Ana stays.
        assertEquals(102, name.requestCode)
        prefs.userName = "Bea"
        shadow.receiveResult(name.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals("Ana", profile.findViewById<TextView>(R.id.nameTxt).text.toString())

        profile.findViewById<View>(R.id.surveyArea).performClick()
        // next is reused for each row, and each nextStartedActivity call takes the intent from the
        // click just before it.
        var next = shadow.nextStartedActivity
        assertEquals(SurveyActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("from_profile", false))
        profile.findViewById<View>(R.id.nickelArea).performClick()
        next = shadow.nextStartedActivity
        assertEquals(NickelTourActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("from_profile", false))
        profile.findViewById<View>(R.id.feedbackArea).performClick()
        assertEquals(FeedbackFormActivity::class.java.name, shadow.nextStartedActivity.component?.className)

        // web_url carries a string resource id, not the URL text. It is therefore read with
        // getIntExtra, which returns 0 when the extra is missing, and compared with the R.string
        // id.
        mapOf(R.id.privacyArea to R.string.privacy_policy_url, R.id.tcArea to R.string.terms_and_conditions_url, R.id.accessibilityArea to R.string.accessibility_url)
            .forEach { (row, url) ->
                profile.findViewById<View>(row).performClick()
                next = shadow.nextStartedActivity
                assertEquals(WebActivity::class.java.name, next.component?.className)
                assertEquals(url, next.getIntExtra("web_url", 0))
            }
    }
}
