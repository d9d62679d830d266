/*
 * Lets the user pick one of five eyebrow goals from icon buttons and stores the chosen
 * EyebrowTarget value in the shared view model. It saves only when saveData emits this page's
 * position, which onCreate reads from the arguments. items pairs each target with its button.
 * getStoredValue maps the stored int back to an EyebrowTarget for SurveyMultiIconFragment.
 */
package com.miderix.thebrowapp.ui.survey.fragments

import android.os.Bundle
import androidx.lifecycle.Observer
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.data.EyebrowTarget
import com.miderix.thebrowapp.ui.survey.SurveyButtonState
import com.miderix.thebrowapp.ui.survey.widgets.IconRadioButton

class SurveyEyebrowsTargetFragment : SurveyMultiIconFragment<EyebrowTarget>(multiIconLayout = R.layout.fragment_survey_eyebrows_target) {
    override val screenName: Int
        get() = R.string.analytics_survey_goal

    override fun getStoredValue(): EyebrowTarget? =
        EyebrowTarget.getValue(viewModel.eyebrowsTarget)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            position = it[KEY_POSITION] as Int
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The order matters because saving takes the first checked pair in this list.
        items = mutableListOf(
            EyebrowTarget.NATURAL_POLISHED to view!!.findViewById<IconRadioButton>(R.id.natural),
            EyebrowTarget.BOLD_OMBRE to view!!.findViewById<IconRadioButton>(R.id.bold_dramatic),
            EyebrowTarget.SOFT_STRUCTURED to view!!.findViewById<IconRadioButton>(R.id.structured),
            EyebrowTarget.FEATHERED_REFINED to view!!.findViewById<IconRadioButton>(R.id.feathered),
            EyebrowTarget.FULLER_LOOKING to view!!.findViewById<IconRadioButton>(R.id.fuller_looking)
        )

        viewModel.saveData().observe(viewLifecycleOwner, Observer { position ->
            if (position == this.position) {
                // If no button is checked, it stores 0, and hasValidData then reports the page as
                // unanswered.
                viewModel.eyebrowsTarget = items.firstOrNull { it.second.isChecked }?.first?.value ?: 0
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // Uses PREVIOUS_FINISH, unlike the PREVIOUS_NEXT used by the thickness page.
        viewModel.setButtonState(SurveyButtonState.PREVIOUS_FINISH)

        trackScreen(screenName)
    }

    /**
     * Any positive stored target value counts as answered.
     */
    override fun hasValidData(): Boolean = viewModel.eyebrowsTarget > 0

    companion object {
        @JvmStatic
        fun newInstance(position: Int) =
            SurveyEyebrowsTargetFragment().apply {
                arguments = Bundle().apply {
                    putInt(KEY_POSITION, position)
                }
            }
    }
}
