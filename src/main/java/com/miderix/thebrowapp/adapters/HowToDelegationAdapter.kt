/*
 * Shows Product items as how-to entries through a single HowToDelegate. The same click listener
 * goes to both the MasteryDelegationAdapter base and the delegate, and list changes are diffed by
 * id and then by equals.
 */
package com.miderix.thebrowapp.adapters

import androidx.recyclerview.widget.DiffUtil
import com.miderix.thebrowapp.adapters.delegates.HowToDelegate
import com.miderix.thebrowapp.data.model.Mastery
import com.miderix.thebrowapp.data.model.recreation.Product

class HowToDelegationAdapter(
    clickListener: (Mastery) -> Unit
) : MasteryDelegationAdapter<Product>(clickListener, DIFF_CALLBACK) {
    init {
        delegatesManager.addDelegate(HowToDelegate(clickListener))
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
