/*
 * Robolectric tests of the two onboarding screens, name and then e-mail. Submitting text through
 * the shared input and continue button stores it in SharedPreferencesManager and starts the next
 * screen. open starts either screen with profile_edit set as asked, and submit types the text,
 * clicks continue and drains the looper. The tests cover the normal path, invalid and blank input,
 * and the edit mode reached from the profile, where the screen sets a result and finishes.
 */
package com.miderix.thebrowapp.ui.onboarding

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.google.android.material.textfield.TextInputLayout
import com.miderix.thebrowapp.AppTestBase
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.miderix.thebrowapp.ui.survey.SurveyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Name and e-mail are validated, stored in preferences, and lead on to the survey (or back to the profile). */
@RunWith(RobolectricTestRunner::class)
class OnBoardingActivityTest : AppTestBase() {
    private fun prefs() = SharedPreferencesManager(RuntimeEnvironment.getApplication())

    private fun <T : Activity> open(cls: Class<T>, edit: Boolean = false): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), cls).putExtra("profile_edit", edit)
        return Robolectric.buildActivity(cls, intent).setup().get().also { idle() }
    }

    private fun Activity.submit(text: String) {
        findViewById<EditText>(R.id.input).setText(text)
        findViewById<View>(R.id.continueBtn).performClick()
        idle()
    }

    @Test
    fun nameThenEmailAreStoredAndLeadToSurvey() {
        val name = open(OnBoardingNameActivity::class.java)
        assertEquals("By continuing you accept our Privacy Policy and our Terms and Conditions", name.findViewById<TextView>(R.id.privacyTxt).text.toString())
        name.submit("Ana")
        assertEquals("Ana", prefs().userName)
        // The name screen starts the e-mail screen for a result with request code 100, and that
        // captured intent is reused to build the e-mail screen.
        val toEmail = shadowOf(name).nextStartedActivityForResult
        assertEquals(OnBoardingEmailActivity::class.java.name, toEmail.intent.component?.className)
        assertEquals(100, toEmail.requestCode)

        val email = Robolectric.buildActivity(OnBoardingEmailActivity::class.java, toEmail.intent).setup().get()
        idle()
        email.submit("ana@example.com")
        assertEquals("ana@example.com", prefs().userEmail)
        assertEquals(SurveyActivity::class.java.name, shadowOf(email).nextStartedActivity.component?.className)
    }

    @Test
    fun invalidEmailShowsErrorAndStays_emptyInputMovesOnWithoutSaving() {
        val email = open(OnBoardingEmailActivity::class.java)
        // ana@ has nothing after the @, so the layout shows the e-mail error, nothing starts, and
        // the stored e-mail stays empty.
        email.submit("ana@")
        assertEquals(email.getString(R.string.on_boarding_email_message), email.findViewById<TextInputLayout>(R.id.inputLayout).error)
        assertNull(shadowOf(email).nextStartedActivity)
        assertEquals("", prefs().userEmail)
        // Empty input is not treated as an error: the error is cleared, and the survey starts with
        // nothing saved.
        email.submit("")
        assertNull(email.findViewById<TextInputLayout>(R.id.inputLayout).error)
        assertEquals(SurveyActivity::class.java.name, shadowOf(email).nextStartedActivity.component?.className)
        assertEquals("", prefs().userEmail)

        prefs().userName = "Old"
        val name = open(OnBoardingNameActivity::class.java)
        // A name of only spaces does not overwrite the stored Old, yet the screen still moves on
        // to the e-mail step.
        name.submit("   ")
        assertEquals("Old", prefs().userName)
        assertEquals(OnBoardingEmailActivity::class.java.name, shadowOf(name).nextStartedActivity.component?.className)
    }

    @Test
    fun editFromProfileSavesAndReturnsOk() {
        prefs().userName = "Old"
        // In edit mode the field is prefilled with the stored name and skip is gone. Continue
        // saves, sets RESULT_OK and finishes without starting another screen.
        val name = open(OnBoardingNameActivity::class.java, edit = true)
        assertEquals("Old", name.findViewById<EditText>(R.id.input).text.toString())
        assertEquals(View.GONE, name.findViewById<View>(R.id.skipBtn).visibility)
        name.submit("New")
        assertEquals("New", prefs().userName)
        assertEquals(Activity.RESULT_OK, shadowOf(name).resultCode)
        assertTrue(name.isFinishing)
        assertNull(shadowOf(name).nextStartedActivity)

        val email = open(OnBoardingEmailActivity::class.java, edit = true)
        // Close finishes the e-mail editor. The result code is only required to differ from
        // RESULT_OK, not to equal a particular code.
        email.findViewById<View>(R.id.closeBtn).performClick()
        assertTrue(email.isFinishing)
        assertFalse(shadowOf(email).resultCode == Activity.RESULT_OK)
    }
}
