/*
 * Shows one product's details: a header image that fades as the app bar collapses, its name,
 * description and how-to text, optional videos and an after image, and buy controls that open a
 * chooser of sale options. The view model is built from the Product carried in the launching
 * intent's extras. The activity observes the view model's product and sales-options streams and
 * fills or reveals views each time they emit. Buy taps and video plays are tracked before acting.
 * A picked sale link is tracked and opened, and the chooser is dismissed on pause or on any pick.
 */
package com.miderix.thebrowapp.ui.recreate.productdetails

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.helpers.AnalyticsEvent
import com.miderix.thebrowapp.common.helpers.getThemeColor
import com.miderix.thebrowapp.common.helpers.orEmpty
import com.miderix.thebrowapp.common.helpers.screenWidth
import com.miderix.thebrowapp.common.openLink
import com.miderix.thebrowapp.data.model.recreation.Product
import com.miderix.thebrowapp.data.model.recreation.SaleOption
import com.miderix.thebrowapp.data.model.recreation.Video
import com.miderix.thebrowapp.ui.base.BaseActivity
import com.miderix.thebrowapp.ui.player.PlayerActivity
import com.miderix.thebrowapp.views.ChooserFragment
import com.miderix.thebrowapp.views.VideoThumbnail
import com.google.android.material.appbar.AppBarLayout
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_product_details.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class ProductDetailsActivity : BaseActivity<ProductDetailsViewModel>(
    R.layout.activity_product_details
), ChooserFragment.ChooserClickListener {

    override val viewModel: ProductDetailsViewModel by viewModel {
        // The Product parcelled under Constants.PRODUCT, passed through orEmpty, becomes the view
        // model's constructor parameter.
        parametersOf(intent.extras?.getParcelable<Product>(Constants.PRODUCT).orEmpty())
    }

    override val rootView: View get() = findViewById(R.id.rootView)

    /**
     * Kept so that onPause and onClicked can dismiss the open sheet; each call to openShopChooser
     * replaces it.
     */
    private var chooserFragment: ChooserFragment? = null

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        toolbar.setNavigationOnClickListener { onBackPressed() }

        toolbar.navigationIcon?.setTint(getThemeColor(R.attr.colorAccent))

        // Shared by the buy image and the buy button, so both log the same event before showing
        // the chooser.
        val openQuickBuy = {
            trackEvent(AnalyticsEvent.ProductDetailsBuy(productName = viewModel.product.name))
            openShopChooser()
        }
        buyImg.setOnClickListener { openQuickBuy() }
        buyBtn.setOnClickListener { openQuickBuy() }

        // Fade the product image out as the app bar collapses
        appbar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, _ ->
            val imageAlpha = 1f + (appBarLayout.y / appbar.totalScrollRange)
            productImg.alpha = imageAlpha
        })

        viewModel.product().observe(this, {
            // New products prefer the promoted image and other products prefer the regular one,
            // each falling back to the other image.
            val image = if (it.isNew) {
                newLabelTxt.visibility = View.VISIBLE
                it.promotedImage ?: it.image
            } else {
                newLabelTxt.visibility = View.GONE
                it.image ?: it.promotedImage
            }
            // Sized to the screen width by the toolbar height; centerCrop fills that box, and
            // onlyScaleDown keeps smaller images from being enlarged.
            Picasso.get()
                .load(image)
                .resize(screenWidth, resources.getDimensionPixelSize(R.dimen.product_toolbar_height))
                .centerCrop()
                .onlyScaleDown()
                .placeholder(R.drawable.bg_product_placeholder)
                .into(productImg)

            nameTxt.text = it.getDisplayName()
            descriptionTxt.text = it.description
            loadVideo(it.presentationVideoObj, presentationVideo)
            loadVideo(it.howToVideoObj, howToVideo)
            howToTxt.text = it.howTo
            // The before/after view is shown only when the product has an after image.
            if (it.afterImage != null) {
                Picasso.get()
                    .load(it.afterImage)
                    .resize(screenWidth, screenWidth)
                    .centerInside()
                    .onlyScaleDown()
                    .placeholder(R.drawable.bg_placeholder)
                    .into(beforeAfterImg)
                beforeAfterImg.visibility = View.VISIBLE
            }
        })

        // The buy controls appear only once sales options emit; the emitted value is not read
        // here, because the chooser later takes its options from getOptions.
        viewModel.productSalesOptions().observe(
            this,
            {
                buyImg.visibility = View.VISIBLE
                buyBtn.visibility = View.VISIBLE
            }
        )
    }

    private fun loadVideo(video: Video?, view: VideoThumbnail) {
        (video ?: return).let {
            view.loadVideo(it)
            view.setOnClickListener {
                startPlayerActivity(video)
            }
            view.visibility = View.VISIBLE
        }
    }

    @SuppressLint("CheckResult")
    private fun startPlayerActivity(video: Video?) {
        // The video is nullable, so the tracked title and the URL and name extras may be null.
        trackEvent(
            AnalyticsEvent.ProductDetailsPlayVideo(
                productName = viewModel.product.name,
                videoName = video?.title
            )
        )
        startActivity(
            Intent(this, PlayerActivity::class.java).apply {
                putExtra(Constants.VIDEO_KEY, video?.videoUrl)
                putExtra(Constants.VIDEO_NAME, video?.title)
            }
        )
    }

    override fun onResume() {
        super.onResume()
        // The screen is tracked on every resume, not only on first creation.
        trackScreen(R.string.analytics_product_details)
    }

    override fun onPause() {
        super.onPause()
        // Closes any open chooser when the activity leaves the foreground.
        chooserFragment?.dismiss()
    }

    override fun onClicked(action: Any) {
        // Any click closes the chooser, but only a sale's link is tracked and opened.
        chooserFragment?.dismiss()
        if (action is SaleOption.Link) {
            trackEvent(
                AnalyticsEvent.ProductDetailsBuy(
                    productName = viewModel.product.name,
                    vendorName = action.option.name
                )
            )
            openLink(action.url)
        }
    }

    private fun openShopChooser() {
        chooserFragment =
            ChooserFragment(viewModel.getOptions(), this, null).also {
                it.show(supportFragmentManager, ChooserFragment.TAG)
            }
    }
}
