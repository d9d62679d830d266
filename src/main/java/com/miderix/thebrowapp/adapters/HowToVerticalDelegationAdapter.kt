/*
 * Vertical list variant of the how-to adapter: a single HowToVerticalDelegate renders each Product
 * and gets both the item click callback and a callback taking two strings for video clicks.
 * Diffing matches items by id and redraws them when equals reports a change.
 */
package com.miderix.thebrowapp.adapters

import androidx.recyclerview.widget.DiffUtil
import com.miderix.thebrowapp.adapters.delegates.HowToVerticalDelegate
import com.miderix.thebrowapp.data.model.Mastery
import com.miderix.thebrowapp.data.model.recreation.Product

class HowToVerticalDelegationAdapter(
    clickListener: (Mastery) -> Unit,
    videoClickListener: (String, String) -> Unit
) : MasteryDelegationAdapter<Product>(clickListener, DIFF_CALLBACK) {
    init {
        delegatesManager.addDelegate(HowToVerticalDelegate(clickListener, videoClickListener))
    }

    companion object {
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
