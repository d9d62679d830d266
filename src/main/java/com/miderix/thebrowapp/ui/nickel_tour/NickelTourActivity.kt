/*
 * Runs the swipeable intro tour, either at first launch or reopened from the profile. Tour data
 * from the view model builds the pager adapter. A page listener then tracks each settled page,
 * pauses or resumes the first page's video, and swaps the navigation controls for the start button
 * on the last page. Start, skip and close all end the tour, either by going back to the profile or
 * by moving on to name onboarding.
 */
package com.miderix.thebrowapp.ui.nickel_tour

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.adapters.NickelTourPagerAdapter
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.helpers.AnalyticsEvent
import com.miderix.thebrowapp.data.NickelTourScreen
import com.miderix.thebrowapp.ui.base.BaseActivity
import com.miderix.thebrowapp.ui.onboarding.OnBoardingNameActivity
import kotlinx.android.synthetic.main.activity_nickel_tour.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class NickelTourActivity : BaseActivity<NickelTourViewModel>(R.layout.activity_nickel_tour) {

    internal lateinit var nickelTourPagerAdapter: NickelTourPagerAdapter
    private val viewPagerPageChangeListener = object : ViewPager.OnPageChangeListener {

        // Updated only when a scroll has fully settled, so it lags behind position mid-swipe.
        private var currentPage = 0

        override fun onPageScrollStateChanged(state: Int) {
            // While the first page is current, a drag pauses its video and a settle resumes it.
            if (viewPager.currentItem == 0 && state == ViewPager.SCROLL_STATE_DRAGGING) {
                viewModel.pauseVideo()
            } else if (viewPager.currentItem == 0 && state == ViewPager.SCROLL_STATE_SETTLING) {
                viewModel.playVideo()
            }
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            if (positionOffset == 0f && positionOffsetPixels == 0) {
                currentPage = position

                // Guards against screens having fewer entries than the pager has pages.
                if (viewModel.screens.size > currentPage && currentPage >= 0) {
                    trackScreen(viewModel.screens[currentPage])
                }
            }
            // The start button replaces the navigation buttons only once the last page has settled
            val (startBtnVisibility, navigationButtonsVisibility) = when {

                // Example with four pages: settled on page 3, position and currentPage are both 3,
                // so start shows; dragging back makes position 2 and the navigation returns.
                position == nickelTourPagerAdapter.count - 1 && position == currentPage -> {
                    Pair(View.VISIBLE, View.GONE)

                }
                else -> {
                    Pair(View.INVISIBLE, View.VISIBLE)
                }

            }

            startBtn.visibility = startBtnVisibility
            setupNavigationButtonsVisibility(navigationButtonsVisibility)
        }

        override fun onPageSelected(position: Int) {

        }
    }
    override val viewModel: NickelTourViewModel by viewModel()

    override val rootView: View
        get() = findViewById<ConstraintLayout>(R.id.rootView)


    private lateinit var closeView: View


    /**
     * Set from the FROM_PROFILE extra; it decides the start button text, which button closes the
     * tour and where goToNextActivity goes.
     */
    private var fromProfile = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        fromProfile = intent.getBooleanExtra(Constants.FROM_PROFILE, false)
        if (fromProfile) {
            startBtn.setText(R.string.alert_ok)
        }

        viewModel.nickelTour().observe(this, Observer { setData(it) })
        // Each nextScreen emission advances the pager by one page.
        viewModel.nextScreen().observe(this, Observer { viewPager.currentItem = viewPager.currentItem + 1 })
        startBtn.setOnClickListener { goToNextActivity() }

        // Only the chosen view is toggled along with the pager indicator; the other keeps its
        // layout visibility.
        closeView = if (fromProfile)
            closeBtn
        else
            skipBtn

        skipBtn.setOnClickListener { goToNextActivity() }
        closeBtn.setOnClickListener { goToNextActivity() }
        viewModel.setOnBoardingUsed()
    }

    private fun goToNextActivity() {
        if (fromProfile) {
            onBackPressed()
        } else {
            trackEvent(AnalyticsEvent.WelcomeComplete())
            startActivity(Intent(this, OnBoardingNameActivity::class.java))
        }
    }

    /**
     * Rebuilds the adapter and attaches the page listener on each emission, then starts at the
     * first page.
     */
    private fun setData(tourScreens: ArrayList<NickelTourScreen>) {
        nickelTourPagerAdapter = NickelTourPagerAdapter(supportFragmentManager, tourScreens)
        viewPager.adapter = nickelTourPagerAdapter
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener)
        viewPager.currentItem = 0
    }

    override fun onResume() {
        super.onResume()

        // Playback resumes from its last position only when the first page is showing.
        if (viewPager.currentItem == 0) {
            viewModel.playFromLastPosition()
        }
    }

    private fun setupNavigationButtonsVisibility(visibility: Int) {
        closeView.visibility = visibility
        pagerIndicator.visibility = visibility
    }
}
