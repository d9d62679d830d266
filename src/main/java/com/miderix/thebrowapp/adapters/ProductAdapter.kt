/*
 * Shows products through a single ProductDelegate, which gets the click listener. Submitted lists
 * are diffed off the main thread, so only rows that changed are rebound.
 */
package com.miderix.thebrowapp.adapters

import androidx.recyclerview.widget.DiffUtil
import com.miderix.thebrowapp.adapters.delegates.ProductDelegate
import com.miderix.thebrowapp.adapters.helper.ListItem
import com.miderix.thebrowapp.adapters.helper.ProductItem
import com.miderix.thebrowapp.data.model.recreation.Product
import com.hannesdorfmann.adapterdelegates4.AsyncListDifferDelegationAdapter

class ProductAdapter(clickListener: (Product) -> Unit) :
        AsyncListDifferDelegationAdapter<ListItem>(DIFF_CALLBACK) {

    companion object {
        /**
         * Two entries count as the same row only when both are ProductItem with equal product ids.
         * Any other pair, even two non-product items, is treated as a removal plus an insertion.
         */
        val DIFF_CALLBACK: DiffUtil.ItemCallback<ListItem> = object : DiffUtil.ItemCallback<ListItem>() {
            override fun areItemsTheSame(oldItem: ListItem, newItem: ListItem): Boolean {
                return oldItem is ProductItem && newItem is ProductItem &&
                        oldItem.product.id == newItem.product.id
            }

            override fun areContentsTheSame(oldItem: ListItem, newItem: ListItem): Boolean {
                // Equal ids but items that differ by equals make the row rebind in place instead
                // of being replaced.
                return if (oldItem is ProductItem && newItem is ProductItem) oldItem == newItem else false
            }
        }
    }

    init {
        delegatesManager.addDelegate(ProductDelegate(clickListener))
    }
}
