/*
 * Shows a scrolling content screen under a toolbar whose back arrow leaves the screen, and reports
 * analytics for it. A screen view is tracked on every resume, and a completion event is tracked
 * whenever a scroll leaves the end of the content in view.
 */
package com.miderix.thebrowapp.ui.goldenratio

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.helpers.AnalyticsEvent
import com.miderix.thebrowapp.common.helpers.getThemeColor
import com.miderix.thebrowapp.ui.base.BaseActivity
import com.miderix.thebrowapp.ui.base.DummyViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class GoldenRatioActivity : BaseActivity<DummyViewModel>(R.layout.activity_golden_ratio) {

    override val viewModel: DummyViewModel by viewModel()

    override val rootView: View
        get() = findViewById(R.id.rootView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        // Tints the navigation icon with the theme's colorAccent; the safe call skips tinting when
        // the toolbar has no icon.
        findViewById<Toolbar>(R.id.toolbar).navigationIcon?.setTint(getThemeColor(R.attr.colorAccent))

        // Tracks completion once the content has been scrolled to the bottom
        findViewById<NestedScrollView>(R.id.scrollView)
            .viewTreeObserver
            .addOnScrollChangedListener {
                // The content's bottom edge is visible once it is no higher than viewport height
                // plus scroll offset, e.g. bottom 2000, height 800, scrollY 1200 gives 2000 <=
                // 2000. No flag is kept, so each further scroll change meeting this tracks the
                // event again.
                if (findViewById<NestedScrollView>(R.id.scrollView).getChildAt(0).bottom <=
                    findViewById<NestedScrollView>(R.id.scrollView).height + findViewById<NestedScrollView>(R.id.scrollView).scrollY) {
                    trackEvent(AnalyticsEvent.GoldenRatioComplete())
                }
        }
    }

    override fun onResume() {
        super.onResume()
        // Placed in onResume so each return to this screen is counted, not only its first
        // creation.
        trackScreen(R.string.analytics_golden_ration)
    }
}
