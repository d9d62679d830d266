/*
 * Shows a list of Product items through one CampaignDelegate, which gets the click callback and a
 * visible item count. List updates are diffed off the main thread by
 * AsyncListDifferDelegationAdapter using the callback below.
 */
package com.miderix.thebrowapp.adapters

import androidx.recyclerview.widget.DiffUtil
import com.miderix.thebrowapp.adapters.delegates.CampaignDelegate
import com.miderix.thebrowapp.data.model.recreation.Product
import com.hannesdorfmann.adapterdelegates4.AsyncListDifferDelegationAdapter

class CampaignDelegationAdapter(
    clickListener: (Product) -> Unit,
    visibleItemCount: Int
) : AsyncListDifferDelegationAdapter<Product>(
    DIFF_CALLBACK
) {

    init {
        delegatesManager.addDelegate(CampaignDelegate(clickListener, visibleItemCount))
    }

    companion object {
        /**
         * Items match by id; contents match by equals, so a Product with the same id but changed
         * fields is redrawn in place.
         */
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Product>() {
            override fun areItemsTheSame(oldItem: Product, newItem: Product): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: Product, newItem: Product): Boolean {
                return oldItem == newItem
            }
        }
    }
}
