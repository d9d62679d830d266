/*
 * Runs the email step of onboarding by filling in the question, hint, input type and LiveData
 * source of the shared OnBoardingActivity screen. setInputBehavior turns the field's focus and
 * text into a stroke colour, icon or error message and an InputState. An address counts as VALID
 * only when it matches Android's Patterns.EMAIL_ADDRESS. saveData stores the typed text through
 * the view model. moveToNextOrClose then closes the screen in edit mode, or opens the survey
 * otherwise.
 */
package com.miderix.thebrowapp.ui.onboarding

import android.content.Intent
import android.text.InputType
import android.util.Patterns
import androidx.lifecycle.LiveData
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.helpers.AnalyticsEvent
import com.miderix.thebrowapp.ui.survey.SurveyActivity
import com.google.android.material.textfield.TextInputEditText

class OnBoardingEmailActivity : OnBoardingActivity() {

    override fun getQuestion(): Int = R.string.on_boarding_email_question
    override fun getHint(): Int = R.string.on_boarding_email_hint
    override fun getInputText(): LiveData<String> = viewModel.userEmail()
    override fun getInputTextType(): Int = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
    override fun onSkipClicked() { trackEvent(AnalyticsEvent.Skip(R.string.analytics_on_boarding_email)) }
    override fun welcomeIsVisible() = false
    override fun inputWithoutFocus() = false

    override fun onResume() {
        super.onResume()
        trackScreen(R.string.analytics_on_boarding_email)
    }

    override fun setInputBehavior (hasFocus: Boolean, text: String?): InputState {
        return when {
            hasFocus -> {
                setBehavior(R.color.input_stroke_selector)
                InputState.EMPTY
            }
            text.isNullOrEmpty() -> {
                setBehavior(R.color.input_stroke_selector, elevation = R.dimen.default_elevation)
                InputState.EMPTY
            }
            hasInvalidInput(text) -> {
                setBehavior(R.color.input_stroke_error, errorMessage = R.string.on_boarding_email_message)
                InputState.INVALID
            }
            else -> {
                setBehavior(R.color.input_stroke_completed, R.drawable.ic_check)
                InputState.VALID
            }
        }
    }

    private fun hasInvalidInput (input: String?): Boolean {
        // Null or empty input returns false, so a blank field is never reported as an error.
        // setInputBehavior has already handled that case before it gets here.
        return input?.isNotEmpty() == true && !Patterns.EMAIL_ADDRESS.matcher(input).matches()
    }

    override fun saveData () {
        trackEvent(AnalyticsEvent.EmailComplete())
        showLoader()
        // The value is read straight from the input view, not from the LiveData, so whatever is on
        // screen is what gets saved.
        viewModel.saveEmail(findViewById<TextInputEditText>(R.id.input).text.toString())
    }

    override fun moveToNextOrClose() {
        // In edit mode the screen finishes and returns to its caller. Otherwise SurveyActivity is
        // started and this activity stays on the back stack.
        if (isEdit)
            finish()
        else
            startActivity(Intent(this, SurveyActivity::class.java))
    }
}
