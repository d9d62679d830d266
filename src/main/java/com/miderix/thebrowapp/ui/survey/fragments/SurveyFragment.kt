/*
 * Base for survey pages that share one SurveyViewModel, scoped to the host activity through Koin's
 * sharedViewModel. Each page knows its position. The view model broadcasts page indices, and each
 * page reacts only to its own index. On every resume, a page reports its validity through the
 * abstract hasValidData.
 */
package com.miderix.thebrowapp.ui.survey.fragments

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.lifecycle.Observer
import com.miderix.thebrowapp.common.helpers.AnalyticsEvent
import com.miderix.thebrowapp.ui.base.BaseFragment
import com.miderix.thebrowapp.ui.survey.SurveyViewModel
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

const val KEY_POSITION = "position"

abstract class SurveyFragment(position: Int = 0, @LayoutRes val layout: Int) : BaseFragment<SurveyViewModel>(layout) {
    /**
     * All pages share this instance, so answers written by one page are visible to the others.
     */
    override val viewModel: SurveyViewModel by sharedViewModel()
    protected var position = position

    @get:StringRes
    protected abstract val screenName: Int

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the page whose position matches the emitted index logs a Skip event under its
        // screenName.
        viewModel.sendAnalytics().observe(viewLifecycleOwner, Observer { position ->
            if (position == this.position) {
                trackEvent(AnalyticsEvent.Skip(screenName))
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // Validity is re-reported each time the page resumes, so it reflects the stored answers.
        viewModel.setPageHasValidData(position, hasValidData())
    }

    protected abstract fun hasValidData(): Boolean
}
