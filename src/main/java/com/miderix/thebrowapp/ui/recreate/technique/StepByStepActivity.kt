/*
 * Shows a technique's steps in a vertical list and connects list taps to the view model, a product
 * details screen and a video player. Intent extras go to the view model first; its items LiveData
 * then fills the adapter, and its scroll LiveData moves the list to a position. Product and video
 * taps open new activities, passing data as extras under Constants keys, and video plays are also
 * logged as analytics events.
 */
package com.miderix.thebrowapp.ui.recreate.technique

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.adapters.StepByStepAdapter
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.helpers.AnalyticsEvent
import com.miderix.thebrowapp.common.helpers.getThemeColor
import com.miderix.thebrowapp.data.model.recreation.Product
import com.miderix.thebrowapp.data.model.recreation.Video
import com.miderix.thebrowapp.ui.base.BaseActivity
import com.miderix.thebrowapp.ui.player.PlayerActivity
import com.miderix.thebrowapp.ui.recreate.productdetails.ProductDetailsActivity
import com.miderix.thebrowapp.views.divider.HorizontalDividerItemDecoration
import kotlinx.android.synthetic.main.activity_step_by_step.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class StepByStepActivity : BaseActivity<StepByStepViewModel>(R.layout.activity_step_by_step) {

    override val rootView: View
        get() = findViewById(R.id.rootView)

    override val viewModel: StepByStepViewModel by viewModel()

    /**
     * Built lazily on first access in onCreate, so the adapter is only created once the activity
     * and view model exist.
     */
    private val stepAdapter: StepByStepAdapter by lazy {
        StepByStepAdapter(viewModel::stepClick, this::viewProduct, this::playVideo)
    }

    private fun viewProduct(product: Product?) {
        val intent = Intent(this, ProductDetailsActivity::class.java)
        intent.putExtra(Constants.PRODUCT, product)
        startActivity(intent)
    }

    /**
     * A null video still starts the player, with null URL and title extras.
     */
    private fun playVideo(productName: String?, video: Video?) {
        trackEvent(AnalyticsEvent.TechniquePlayVideo(productName, video?.title))
        val intent = Intent(this, PlayerActivity::class.java)
        intent.putExtra(Constants.VIDEO_KEY, video?.videoUrl)
        intent.putExtra(Constants.VIDEO_NAME, video?.title)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.navigationIcon?.setTint(getThemeColor(R.attr.colorAccent))

        stepsList.layoutManager = LinearLayoutManager(this)
        stepsList.adapter = stepAdapter

        // A transparent, zero-sized divider leaves no visible gap between steps.
        stepsList.addItemDecoration(
            HorizontalDividerItemDecoration.Builder(this)
                .color(Color.TRANSPARENT)
                .size(0)
                .build()
        )

        // Extras are handed over before the observers below are attached.
        viewModel.setIntentData(intent.extras)
        viewModel.items().observe(this, Observer { stepAdapter.setItems(it) })
        // Each emitted value is used as an adapter position in the list.
        viewModel.scrollToSubstep().observe(this, Observer { stepsList.smoothScrollToPosition(it) })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from the product or player screen counts again.
        trackScreen(R.string.analytics_recreation_technique)
    }
}
