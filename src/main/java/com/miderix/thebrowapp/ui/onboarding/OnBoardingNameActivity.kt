/*
 * Runs the name step of onboarding on the shared OnBoardingActivity screen. It shows the welcome
 * and word-capitalised input, and it has no error state. A blank name simply stays EMPTY, and
 * anything else becomes VALID. Saving stores the typed text through the view model. Outside edit
 * mode, it then opens the email step for a result.
 */
package com.miderix.thebrowapp.ui.onboarding

import android.content.Intent
import android.text.InputType
import androidx.lifecycle.LiveData
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.helpers.AnalyticsEvent
import com.google.android.material.textfield.TextInputEditText

class OnBoardingNameActivity : OnBoardingActivity() {

    override fun getQuestion(): Int = R.string.on_boarding_name_question
    override fun getHint(): Int = R.string.on_boarding_name_hint
    override fun getInputText(): LiveData<String> = viewModel.userName()
    override fun getInputTextType(): Int = InputType.TYPE_TEXT_FLAG_CAP_WORDS
    override fun onSkipClicked() { trackEvent(AnalyticsEvent.Skip(R.string.analytics_on_boarding_name)) }
    override fun welcomeIsVisible() = true
    override fun inputWithoutFocus() = true

    override fun onResume() {
        super.onResume()
        trackScreen(R.string.analytics_on_boarding_name)
    }

    override fun setInputBehavior (hasFocus: Boolean, text: String?): InputState {
        return when {
            hasFocus -> {
                // Unlike the email step, elevation is added while focused rather than when the
                // field is unfocused and empty.
                setBehavior(R.color.input_stroke_selector, elevation = R.dimen.default_elevation)
                InputState.EMPTY
            }
            // Whitespace-only text falls here, so "   " returns EMPTY while " Ann " returns VALID.
            hasInvalidInput(text) -> {
                setBehavior(R.color.input_stroke_selector)
                InputState.EMPTY
            }
            else -> {
                setBehavior(R.color.input_stroke_completed, R.drawable.ic_check)
                InputState.VALID
            }
        }
    }

    private fun hasInvalidInput (input: String?): Boolean {
        // isNullOrEmpty smart-casts input to non-null, which is what lets trim() be called without
        // a null check.
        return input.isNullOrEmpty() || input.trim().isEmpty()
    }

    override fun saveData () {
        trackEvent(AnalyticsEvent.NameComplete())
        showLoader()
        viewModel.saveName(findViewById<TextInputEditText>(R.id.input).text.toString())
    }

    override fun moveToNextOrClose() {
        if (isEdit)
            finish()
        else
            startActivityForResult(Intent(this, OnBoardingEmailActivity::class.java), Constants.REQ_CODE_FINISH)
    }
}
