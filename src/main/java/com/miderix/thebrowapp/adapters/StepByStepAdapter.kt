/*
 * Interleaves step category headers and substep entries in one list. Each kind is drawn by its own
 * delegate, which receives the matching click callbacks. New lists are diffed off the main thread.
 * A category row and a substep row are never treated as the same item, so a row that changes kind
 * is removed and re-inserted.
 */
package com.miderix.thebrowapp.adapters

import androidx.recyclerview.widget.DiffUtil
import com.miderix.thebrowapp.adapters.delegates.StepCategoryDelegate
import com.miderix.thebrowapp.adapters.delegates.SubstepEntryDelegate
import com.miderix.thebrowapp.adapters.helper.ListItem
import com.miderix.thebrowapp.adapters.helper.StepCategoryItem
import com.miderix.thebrowapp.adapters.helper.StepItem
import com.miderix.thebrowapp.data.model.recreation.Product
import com.miderix.thebrowapp.data.model.recreation.Step
import com.miderix.thebrowapp.data.model.recreation.Video
import com.hannesdorfmann.adapterdelegates4.AsyncListDifferDelegationAdapter

class StepByStepAdapter(categoryListener: (Step) -> Unit,
                        productClickListener: (Product?) -> Unit,
                        videoClickListener: (String?, Video) -> Unit)
    : AsyncListDifferDelegationAdapter<ListItem>(DIFF_CALLBACK) {

    /**
     * Both delegates are registered during construction, before any list can be submitted. For
     * each entry, the delegates manager picks the delegate that accepts its type.
     */
    init {
        delegatesManager.addDelegate(StepCategoryDelegate(categoryListener))
        delegatesManager.addDelegate(SubstepEntryDelegate(productClickListener, videoClickListener))
    }

    companion object {
        const val ROTATION_0 = 0f
        const val ROTATION_180 = 180f

        val DIFF_CALLBACK: DiffUtil.ItemCallback<ListItem> = object : DiffUtil.ItemCallback<ListItem>() {
            override fun areItemsTheSame(oldItem: ListItem, newItem: ListItem): Boolean {
                // Categories are matched by step id and substeps by substep id. A category and a
                // substep that happen to share an id number stay distinct.
                return if (oldItem is StepCategoryItem && newItem is StepCategoryItem) {
                    oldItem.step.id == newItem.step.id
                } else {
                    oldItem is StepItem && newItem is StepItem &&
                            oldItem.substepItem.substep.id == newItem.substepItem.substep.id
                }
            }

            // Two same-kind entries rebind when equals reports a difference. Any other pairing
            // returns false.
            override fun areContentsTheSame(oldItem: ListItem, newItem: ListItem): Boolean {
                return if (oldItem is StepCategoryItem && newItem is StepCategoryItem) {
                    oldItem == newItem
                } else oldItem is StepItem && newItem is StepItem && oldItem == newItem
            }
        }
    }
}
