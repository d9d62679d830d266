/*
 * Lets the user pick an eyebrow thickness from three icon buttons and stores it in the shared view
 * model when saveData emits this page's position. onCreate reads the page index from the arguments
 * before onActivityCreated registers the observer that compares against it. items pairs each
 * EyebrowState with its button. getStoredValue turns the stored int back into an EyebrowState for
 * SurveyMultiIconFragment.
 */
package com.miderix.thebrowapp.ui.survey.fragments

import android.os.Bundle
import androidx.lifecycle.Observer
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.data.EyebrowState
import com.miderix.thebrowapp.ui.survey.SurveyButtonState
import com.miderix.thebrowapp.ui.survey.widgets.IconRadioButton

class SurveyEyebrowsStateFragment : SurveyMultiIconFragment<EyebrowState>(multiIconLayout = R.layout.fragment_survey_eyebrows_state) {
    override val screenName: Int
        get() = R.string.analytics_survey_eyebrows
    override fun getStoredValue(): EyebrowState? =
        EyebrowState.getValue(viewModel.eyebrowsState)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            position = it[KEY_POSITION] as Int
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        items = mutableListOf(
            EyebrowState.THIN to view!!.findViewById<IconRadioButton>(R.id.thin),
            EyebrowState.MEDIUM to view!!.findViewById<IconRadioButton>(R.id.medium),
            EyebrowState.FULL to view!!.findViewById<IconRadioButton>(R.id.full)
        )

        viewModel.saveData().observe(viewLifecycleOwner, Observer { position ->
            if (position == this.position) {
                // Saves the value of the first checked button's state. If none is checked, it
                // stores 0, which hasValidData treats as unanswered.
                viewModel.eyebrowsState = items.firstOrNull { it.second.isChecked }?.first?.value ?: 0
            }
        })
    }

    override fun onResume() {
        super.onResume()

        viewModel.setButtonState(SurveyButtonState.PREVIOUS_NEXT)

        trackScreen(screenName)
    }

    /**
     * Checks the raw stored int, so any positive EyebrowState value counts as answered.
     */
    override fun hasValidData(): Boolean = viewModel.eyebrowsState > 0

    companion object {
        @JvmStatic
        fun newInstance(position: Int) =
            SurveyEyebrowsStateFragment().apply {
                arguments = Bundle().apply {
                    putInt(KEY_POSITION, position)
                }
            }
    }
}
