/*
 * Shows Look items through one LookDelegate that receives the item click callback, also kept by
 * the MasteryDelegationAdapter base. List updates are diffed by id for identity and by equals for
 * content.
 */
package com.miderix.thebrowapp.adapters

import androidx.recyclerview.widget.DiffUtil
import com.miderix.thebrowapp.adapters.delegates.LookDelegate
import com.miderix.thebrowapp.data.model.Mastery
import com.miderix.thebrowapp.data.model.recreation.Look

class LookDelegationAdapter(
    clickListener: (Mastery) -> Unit
) : MasteryDelegationAdapter<Look>(clickListener, DIFF_CALLBACK) {
    init {
        delegatesManager.addDelegate(LookDelegate(clickListener))
    }

    companion object {
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Look>() {
            override fun areItemsTheSame(oldItem: Look, newItem: Look): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: Look, newItem: Look): Boolean {
                return oldItem == newItem
            }
        }
    }
}
