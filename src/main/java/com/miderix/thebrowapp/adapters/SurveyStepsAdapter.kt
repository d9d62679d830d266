/*
 * Pages the survey through four fragments in a fixed order: experience, hair color, eyebrow state,
 * eyebrow target. Each fragment is built with its own page index.
 */
package com.miderix.thebrowapp.adapters

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.miderix.thebrowapp.ui.survey.fragments.SurveyExperienceFragment
import com.miderix.thebrowapp.ui.survey.fragments.SurveyEyebrowsStateFragment
import com.miderix.thebrowapp.ui.survey.fragments.SurveyEyebrowsTargetFragment
import com.miderix.thebrowapp.ui.survey.fragments.SurveyFragment
import com.miderix.thebrowapp.ui.survey.fragments.SurveyHairColorFragment

/**
 * Only the shown page is resumed. Others may be destroyed and later rebuilt through getItem.
 */
class SurveyStepsAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): SurveyFragment {
        return when (position) {
            0 -> SurveyExperienceFragment.newInstance(position)
            1 -> SurveyHairColorFragment.newInstance(position)
            2 -> SurveyEyebrowsStateFragment.newInstance(position)
            3 -> SurveyEyebrowsTargetFragment.newInstance(position)
            else -> SurveyExperienceFragment.newInstance(position)
        }
    }

    /**
     * Must equal the number of positioned branches in getItem.
     */
    override fun getCount(): Int = 4
}
