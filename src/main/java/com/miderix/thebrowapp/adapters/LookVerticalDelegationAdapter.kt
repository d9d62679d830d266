/*
 * Vertical list variant of the look adapter: one LookVerticalDelegate renders each Look and
 * receives both the item click callback and a callback taking two strings for video clicks. Items
 * are matched by id and redrawn when equals reports a change.
 */
package com.miderix.thebrowapp.adapters

import androidx.recyclerview.widget.DiffUtil
import com.miderix.thebrowapp.adapters.delegates.LookVerticalDelegate
import com.miderix.thebrowapp.data.model.Mastery
import com.miderix.thebrowapp.data.model.recreation.Look

class LookVerticalDelegationAdapter(
    clickListener: (Mastery) -> Unit,
    videoClickListener: (String, String) -> Unit
) : MasteryDelegationAdapter<Look>(clickListener, DIFF_CALLBACK) {
    init {
        delegatesManager.addDelegate(LookVerticalDelegate(clickListener, videoClickListener))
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
