/*
 * Binds the twelve hair colour icon buttons of one survey page to HairColor values and copies the
 * chosen colour into the shared view model. onCreate restores the page position, onActivityCreated
 * builds the items list and subscribes to saveData, and onResume then lets the base class wire and
 * pre-check the buttons. When saveData emits this page's position, the checked item's value, or 0
 * if none is checked, goes to viewModel.hairColor. getStoredValue and hasValidData read that same
 * field back, so a stored 0 counts as no answer.
 */
package com.miderix.thebrowapp.ui.survey.fragments

import android.os.Bundle
import androidx.lifecycle.Observer
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.data.model.augmentation.HairColor
import com.miderix.thebrowapp.ui.survey.SurveyButtonState
import com.miderix.thebrowapp.ui.survey.widgets.IconRadioButton

class SurveyHairColorFragment : SurveyMultiIconFragment<HairColor>(
    multiIconLayout = R.layout.fragment_survey_hair_color
) {

    companion object {

        /**
         * Keeps the position in the arguments bundle rather than a field, so onCreate can read it
         * back also when the system recreates the fragment.
         */
        @JvmStatic
        fun newInstance(position: Int) =
            SurveyHairColorFragment().apply {
                arguments = Bundle().apply {
                    putInt(KEY_POSITION, position)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The cast throws if KEY_POSITION is absent, so create instances through newInstance.
            position = it.get(KEY_POSITION) as Int
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Built here because the view must already exist (view!! throws otherwise), and it must be
        // set before onResume, where the base class reads items.
        items = mutableListOf(
            Pair(HairColor.BLONDE, view!!.findViewById<IconRadioButton>(R.id.blonde)),
            Pair(HairColor.TAUPE, view!!.findViewById<IconRadioButton>(R.id.taupe)),
            Pair(HairColor.STRAWBURN, view!!.findViewById<IconRadioButton>(R.id.strawburn)),
            Pair(HairColor.CARAMEL, view!!.findViewById<IconRadioButton>(R.id.caramel)),
            Pair(HairColor.SOFT_BROWN, view!!.findViewById<IconRadioButton>(R.id.soft_brown)),
            Pair(HairColor.AUBURN, view!!.findViewById<IconRadioButton>(R.id.auburn)),
            Pair(HairColor.CHOCOLATE, view!!.findViewById<IconRadioButton>(R.id.chocolate)),
            Pair(HairColor.MEDIUM_BROWN, view!!.findViewById<IconRadioButton>(R.id.medium_brown)),
            Pair(HairColor.DARK_BROWN, view!!.findViewById<IconRadioButton>(R.id.dark_brown)),
            Pair(HairColor.ASH_BROWN, view!!.findViewById<IconRadioButton>(R.id.ash_brown)),
            Pair(HairColor.EBONY, view!!.findViewById<IconRadioButton>(R.id.ebony)),
            Pair(HairColor.GRANITE, view!!.findViewById<IconRadioButton>(R.id.granite)),
        )

        // Only the emission equal to this page's position commits the choice, e.g. with CARAMEL
        // checked it stores CARAMEL.value, and with nothing checked it stores 0; the observer is
        // dropped with the view lifecycle.
        viewModel.saveData().observe(viewLifecycleOwner, Observer {
            if (it == position) {
                viewModel.hairColor = items.find { it.second.isChecked }?.first?.value ?: 0
            }
        })
    }

    override fun onResume() {
        super.onResume()
        viewModel.setButtonState(SurveyButtonState.PREVIOUS_NEXT)
        trackScreen(screenName)
    }

    override fun getStoredValue() = HairColor.getValue(viewModel.hairColor)

    /**
     * A 0, the fallback written when no icon is checked, fails this check.
     */
    override fun hasValidData() = viewModel.hairColor > 0

    override val screenName = R.string.analytics_survey_hair_color
}
