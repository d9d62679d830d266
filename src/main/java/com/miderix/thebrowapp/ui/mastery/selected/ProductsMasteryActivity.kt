/*
 * Lists the other products using the video-style mastery screen. Once the view model's products
 * arrive, it scrolls to the item whose id matches the PRODUCT_ID extra.
 */
package com.miderix.thebrowapp.ui.mastery.selected

import android.os.Bundle
import androidx.lifecycle.Observer
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.Constants

class ProductsMasteryActivity : VideoMasteryActivity() {

    override val titleRes: Int get() {
        return R.string.mastery_other_title
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel.products().observe(this, Observer {
            dismissLoader()
            listAdapter.setItems(it)

            // A missing extra falls back to id 0. This is the same lookup the how-to screen uses.
            val scrollPos = it.indexOfFirst { item -> item.id == (intent.extras?.getInt(Constants.PRODUCT_ID) ?: 0) }
            linearLayoutManager.scrollToPosition(scrollPos)
        })

        showLoader()
    }
}
