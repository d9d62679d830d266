/*
 * Shows the confirmation photo supplied by the view model under a blur layer. It offers two
 * actions: sharing that photo, or opening the product list for the detected technique. Each button
 * logs an analytics event before it acts. The technique arrives asynchronously in the view model,
 * so it can still be null when learn-more is tapped.
 */
package com.miderix.thebrowapp.ui.confirmation

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import com.miderix.blurview.RenderScriptBlur
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.helpers.AnalyticsEvent
import com.miderix.thebrowapp.common.helpers.noCache
import com.miderix.thebrowapp.common.shareImage
import com.miderix.thebrowapp.ui.base.BaseToolbarActivity
import com.miderix.thebrowapp.ui.recreate.products.ProductsActivity
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_confirmation.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class ConfirmationActivity : BaseToolbarActivity<ConfirmationViewModel>(R.layout.activity_confirmation) {

    override val viewModel: ConfirmationViewModel by viewModel()

    /**
     * Looked up again on each access rather than cached.
     */
    override val rootView: ViewGroup get() = findViewById(R.id.rootView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The blur is applied to the root view's content with a fixed radius of 20, and automatic
        // updates are turned off.
        blurView.setupWith(rootView)
            .setBlurAlgorithm(RenderScriptBlur(this))
            .setBlurRadius(20f)
            .setHasFixedTransformationMatrix(true)
            .setBlurAutoUpdate(false)
        // Loads from the cached file rather than a URL, with noFade so it appears without a
        // fade-in.
        Picasso.get().load(viewModel.imagePath).noFade().noCache().into(confirmationImg)

        shareBtn.setOnClickListener {
            trackEvent(AnalyticsEvent.ConfirmationOpenShare())
            // Shares the same file that is displayed above.
            shareImage(viewModel.imagePath)
        }
        learnMoreBtn.setOnClickListener {
            // Until the technique is found there are no products to show, so a tap does nothing.
            val technique = viewModel.technique ?: return@setOnClickListener
            trackEvent(AnalyticsEvent.ConfirmationDiscoverProducts())
            // The extra's key must match the one the receiving activity reads.
            val intent = Intent(this, ProductsActivity::class.java)
                .putExtra(Constants.PRODUCT_IDS, technique.techniqueProductIds)

            startActivity(intent)
        }
    }
}
