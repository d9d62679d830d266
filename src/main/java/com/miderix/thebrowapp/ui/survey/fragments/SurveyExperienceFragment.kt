/*
 * Shows a three-option experience question, restores the stored answer into the radio group, and
 * writes the checked option back to the shared view model as 1, 2 or 3. It writes only when
 * saveData emits this page's position. The position comes from the arguments bundle built by
 * newInstance, and onCreate must set it before the observers in onActivityCreated compare against
 * it. Checking an option bolds it, unbolds the other two and marks the page valid. The greeting
 * follows nameChange.
 */
package com.miderix.thebrowapp.ui.survey.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.ui.survey.SurveyButtonState

class SurveyExperienceFragment : SurveyFragment(layout = R.layout.fragment_survey_experience) {
    override val screenName: Int
        get() = R.string.analytics_survey_skill

    /**
     * Built lazily from option1's typeface with the style reset to NORMAL, so the view must exist
     * on first use. Bold and plain faces then come from this one base.
     */
    private val defaultTypeface: Typeface by lazy {
        val buttonView = view!!.findViewById<RadioButton>(R.id.option1)
        Typeface.create(buttonView.typeface, Typeface.NORMAL)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // Replaces the constructor default of 0 with the page index from newInstance. If the
            // key is absent, the cast to Int throws.
            position = it[KEY_POSITION] as Int
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // This runs before the change listener below is attached, so restoring the stored value
        // does not trigger it. That is why setCheckbox does its own bolding and validity update.
        setCheckbox(viewModel.experience)

        viewModel.nameChange().observe(viewLifecycleOwner, Observer { name ->
            setHelloMessage(name)
        })

        viewModel.saveData().observe(viewLifecycleOwner, Observer { position ->
            if (position == this.position) {
                // If no button is checked, no branch matches and experience keeps its earlier
                // value.
                when (view!!.findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId) {
                    R.id.option1 -> viewModel.experience = 1
                    R.id.option2 -> viewModel.experience = 2
                    R.id.option3 -> viewModel.experience = 3
                }
            }
        })

        view!!.findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener { _, checkedId ->
            setTypefaceOnOption(view!!.findViewById(R.id.option1), checkedId)
            setTypefaceOnOption(view!!.findViewById(R.id.option2), checkedId)
            setTypefaceOnOption(view!!.findViewById(R.id.option3), checkedId)
            // Every change reached through this listener marks the page valid.
            viewModel.setPageHasValidData(position, true)
        }
    }

    private fun setTypefaceOnOption(option: RadioButton, checkedId: Int) {
        // Only the checked button is bold; the other two are reset to the plain base face.
        if (option.id == checkedId) {
            option.setTypeface(defaultTypeface, Typeface.BOLD)
        } else {
            option.setTypeface(defaultTypeface)
        }
    }

    override fun onResume() {
        super.onResume()

        viewModel.setButtonState(SurveyButtonState.CONTINUE)

        trackScreen(screenName)
    }

    /**
     * Stored answers are 1 to 3, so 0 means the question is unanswered.
     */
    override fun hasValidData(): Boolean = viewModel.experience > 0

    private fun setCheckbox(value: Int) {
        // Each branch checks the button and yields it. Values outside 1 to 3 check nothing, skip
        // bolding and mark the page invalid.
        val checkbox = when (value) {
            1 -> view!!.findViewById<RadioButton>(R.id.option1).apply { isChecked = true }
            2 -> view!!.findViewById<RadioButton>(R.id.option2).apply { isChecked = true }
            3 -> view!!.findViewById<RadioButton>(R.id.option3).apply { isChecked = true }
            else -> null
        }

        checkbox?.setTypeface(defaultTypeface, Typeface.BOLD)
        viewModel.setPageHasValidData(position, value > 0)
    }

    private fun setHelloMessage(name: String) {
        val message = getString(
            R.string.survey_hello,
            if (name.isNotEmpty()) name else getString(R.string.survey_name_placeholder)
        )

        view!!.findViewById<TextView>(R.id.hello).text = message
    }

    companion object {
        @JvmStatic
        fun newInstance(position: Int) =
            SurveyExperienceFragment().apply {
                arguments = Bundle().apply {
                    putInt(KEY_POSITION, position)
                }
            }
    }
}
