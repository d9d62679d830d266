/*
 * Displays the how-to product list and scrolls it to the product whose id came in the launching
 * intent. Each row's button opens the details screen for that product. The view model's list is
 * observed in onCreate and fills the adapter. The loader is shown right after the observer is
 * registered, because LiveData only delivers once the activity is started.
 */
package com.miderix.thebrowapp.ui.mastery.selected

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.adapters.HowToVerticalDelegationAdapter
import com.miderix.thebrowapp.adapters.MasteryDelegationAdapter
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.helpers.AnalyticsEvent
import com.miderix.thebrowapp.data.model.Mastery
import com.miderix.thebrowapp.data.model.recreation.Product
import com.miderix.thebrowapp.ui.recreate.productdetails.ProductDetailsActivity

class HowToMasteryActivity : VerticalMasteryActivity<Product>() {

    override val listAdapter: MasteryDelegationAdapter<Product> by lazy {
        HowToVerticalDelegationAdapter(::buttonClick, ::videoClick)
    }

    override val titleRes: Int get() {
        return R.string.mastery_how_to_title
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the intent has no PRODUCT_ID, the id defaults to 0, so only an item with id 0 would
        // match. For example, with items [7, 3, 9] and an extra of 3, the list scrolls to position
        // 1.
        viewModel.howTo().observe(this, Observer {
            dismissLoader()
            listAdapter.setItems(it)
            val scrollPos = it.indexOfFirst { item -> item.id == (intent.extras?.getInt(Constants.PRODUCT_ID) ?: 0) }
            linearLayoutManager.scrollToPosition(scrollPos)
        })

        showLoader()
    }

    /**
     * The cast expects this adapter to hand over only Product items; any other Mastery type throws
     * ClassCastException. A missing how-to video sends a null title to analytics.
     */
    private fun buttonClick(item: Mastery) {
        val product = item as Product
        this.trackEvent(
                AnalyticsEvent.MasteryCta(
                        getString(R.string.analytics_mastery_product),
                        product.howToVideoObj?.title
                )
        )
        val intent = Intent(this, ProductDetailsActivity::class.java)
        // The details screen reads the product under the key "product".
        intent.putExtra(Constants.PRODUCT, product)
        startActivity(intent)
    }
}
