/*
 * Runs a multi-step survey in a ViewPager whose pages come from SurveyStepsAdapter. The bottom
 * buttons are driven by two view model streams: the button layout, and whether a given page holds
 * valid data. Every button press posts the current page index to viewModel.saveData before the
 * pager moves or the screen closes. The FROM_PROFILE extra decides how the screen ends: from the
 * profile it only returns RESULT_OK, otherwise it restarts at IntroFaceAnalysisActivity in a
 * cleared task.
 */
package com.miderix.thebrowapp.ui.survey

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.adapters.SurveyStepsAdapter
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.helpers.AnalyticsEvent
import com.miderix.thebrowapp.common.setVisible
import com.miderix.thebrowapp.ui.base.BaseActivity
import com.miderix.thebrowapp.ui.introduction.IntroFaceAnalysisActivity

import kotlinx.android.synthetic.main.activity_survey.*

import org.koin.androidx.viewmodel.ext.android.viewModel

class SurveyActivity :
    BaseActivity<SurveyViewModel>(R.layout.activity_survey),
    ViewPager.OnPageChangeListener {

    override val viewModel: SurveyViewModel by viewModel()

    /**
     * Lazy, so the intent is read on first use; when the extra is absent it defaults to false,
     * which shows skip instead of close and sends the user on to the intro analysis when the
     * survey ends.
     */
    private val fromProfile by lazy { intent.getBooleanExtra(Constants.FROM_PROFILE, false) }

    override val rootView: View get() = root

    private lateinit var viewPageAdapter: SurveyStepsAdapter
    private var isBackPressed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewPageAdapter = SurveyStepsAdapter(supportFragmentManager)
        viewPager.adapter = viewPageAdapter
        // Keeps up to four pages on each side of the current one attached, so neighbouring pages
        // keep their fragments while the user pages back and forth.
        viewPager.offscreenPageLimit = 4
        viewPager.addOnPageChangeListener(this)

        viewModel.buttonState().observe(this, Observer { state -> updateButtons(state) })
        viewModel.pageHasValidData().observe(this, Observer {
            // Validity for any page other than the visible one is ignored; for example, Pair(2,
            // true) arriving while page 1 is shown leaves both buttons unchanged.
            if (it.first == viewPager.currentItem) {
                // the first page uses the continue button, later pages use next
                if (viewPager.currentItem == 0) {
                    continueBtn.isEnabled = it.second
                } else {
                    nextBtn.isEnabled = it.second
                }
            }
        })
        // Close and skip never show together: close appears only when opened from the profile,
        // skip only otherwise.
        closeBtn.isVisible = fromProfile
        skipBtn.isVisible = !closeBtn.isVisible

        closeBtn.setOnClickListener {
            closeScreen()
        }

        skipBtn.setOnClickListener {
            closeScreen()
        }

        continueBtn.setOnClickListener {
            // Saving comes before the page change, so the posted index is the page being left.
            viewModel.saveData(viewPager.currentItem)
            viewPager.currentItem = viewPager.currentItem + 1
        }

        nextBtn.setOnClickListener {
            viewModel.saveData(viewPager.currentItem)
            // On the last index (count - 1) this button finishes instead of advancing; with five
            // pages, pressing it on index 4 logs QuizComplete and closes.
            if (viewPager.currentItem < viewPageAdapter.count - 1) {
                viewPager.currentItem = viewPager.currentItem + 1
            } else {
                trackEvent(AnalyticsEvent.QuizComplete())
                closeActivity()
            }
        }

        previousBtn.setOnClickListener {
            viewModel.saveData(viewPager.currentItem)
            viewPager.currentItem = viewPager.currentItem - 1
        }
    }

    override fun onBackPressed() {
        // Unlike previousBtn, back posts no save; on the first page it leaves through the default
        // path, without setting a result or opening the intro screen.
        if (viewPager.currentItem == 0) {
            isBackPressed = true
            super.onBackPressed()
        } else {
            viewPager.currentItem = viewPager.currentItem - 1
        }
    }

    /**
     * Shared by skip and close; analytics are posted only outside the profile flow, and the
     * current page is always saved before closing.
     */
    private fun closeScreen() {
        if (!fromProfile) {
            viewModel.sendAnalytics(viewPager.currentItem)
        }
        viewModel.saveData(viewPager.currentItem)
        closeActivity()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        pageIndicatorView.selection = position
    }

    override fun onPageScrollStateChanged(state: Int) {}

    private fun closeActivity() {
        // The result is set before finish so the caller receives RESULT_OK; the task-clearing
        // flags make the intro screen the only activity left in the new task.
        setResult(Activity.RESULT_OK)
        if (!fromProfile) {
            startActivity(
                Intent(this, IntroFaceAnalysisActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
            )
        }
        finish()
    }

    /**
     * CONTINUE shows only the continue button; both other states show previous and next and differ
     * only in next's icon and label. The empty else branch covers CONTINUE, where next is hidden.
     */
    private fun updateButtons(buttonState: SurveyButtonState) {
        continueBtn.setVisible(buttonState == SurveyButtonState.CONTINUE)
        nextBtn.setVisible(buttonState == SurveyButtonState.PREVIOUS_NEXT || buttonState == SurveyButtonState.PREVIOUS_FINISH)
        previousBtn.setVisible(buttonState == SurveyButtonState.PREVIOUS_NEXT || buttonState == SurveyButtonState.PREVIOUS_FINISH)
        when (buttonState) {
            SurveyButtonState.PREVIOUS_NEXT -> {
                nextBtn.setIconResource(R.drawable.ic_right)
                nextBtn.text = getString(R.string.survey_next)
            }
            SurveyButtonState.PREVIOUS_FINISH -> {
                nextBtn.setIconResource(R.drawable.ic_check)
                nextBtn.text = getString(R.string.survey_finish)
            }
            else -> {
            }
        }
    }
}
