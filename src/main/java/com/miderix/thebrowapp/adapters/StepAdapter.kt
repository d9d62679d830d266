/*
 * Lists substeps as rows, each with an optional product image, a numbered label and a description.
 * A tap reports the row's SubstepItem to the listener. Lists go through ListAdapter, which matches
 * rows by substep id. getItem and the two position helpers read the list the differ last
 * committed.
 */
package com.miderix.thebrowapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.adapters.helper.StepItem
import com.miderix.thebrowapp.adapters.helper.ViewHolder
import com.miderix.thebrowapp.data.model.recreation.SubstepItem
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class StepAdapter(private val context: Context, private var listener: OnClickListener) : ListAdapter<StepItem, ViewHolder>(DIFF_CALLBACK) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_step, parent, false))
    }

    /**
     * Row ids use the substep id, the same key the diff callback matches rows by.
     */
    override fun getItemId(position: Int): Long = getItem(position).substepItem.substep.id.toLong()

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position).substepItem

        with(holder.itemView) {
            // Rows whose product or product image is null hide the image view entirely.
            if (item.product?.image != null) {
                // A recycled row drops the previous row's overlay before the new image loads.
                findViewById<ImageView>(R.id.productImg).foreground = null
                // The placeholder shows while loading. The video overlay is added only after the
                // image loads, and a failed load leaves the view with no overlay.
                Picasso.get().load(item.product!!.image).placeholder(R.drawable.bg_placeholder).into(findViewById<ImageView>(R.id.productImg), object : Callback {
                    override fun onSuccess() {
                        findViewById<ImageView>(R.id.productImg).foreground = if (item.product?.hasVideo() == true) {
                            ContextCompat.getDrawable(context, R.drawable.fg_video_overlay)
                        } else {
                            null
                        }
                    }

                    override fun onError(e: Exception?) {}
                })

                findViewById<ImageView>(R.id.productImg).visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.productImg).visibility = View.GONE
            }

            // format_substep receives parentIndex and then index, for example 2 and 3 in that
            // order.
            findViewById<TextView>(R.id.substepTxt).text = context.getString(R.string.format_substep, item.parentIndex, item.index)
            findViewById<TextView>(R.id.descriptionTxt).text = item.text

            // The listener gets the SubstepItem captured when this row was bound.
            setOnClickListener { listener.onStepClicked(item) }
        }
    }

    /**
     * Maps a row position to its parent step id. A position outside the current list throws.
     */
    fun getStepIdFor(position: Int) = getItem(position).substepItem.parentStepId

    /**
     * Returns the first position whose parent step id equals step, or -1 if none does. With parent
     * ids [4, 4, 7, 7], step 7 gives 2 and step 5 gives -1.
     */
    fun findFirstSubstepFrom(step: Int) =
            currentList.indexOfFirst { it.substepItem.parentStepId == step }

    interface OnClickListener {
        fun onStepClicked(step: SubstepItem)
    }

    companion object {
        @JvmStatic
        val DIFF_CALLBACK: DiffUtil.ItemCallback<StepItem> = object : DiffUtil.ItemCallback<StepItem>() {
            override fun areItemsTheSame(oldItem: StepItem, newItem: StepItem): Boolean {
                return oldItem.substepItem.substep.id == newItem.substepItem.substep.id
            }

            // Only substepItem is compared, so two StepItems that differ elsewhere but hold equal
            // substepItems are not rebound.
            override fun areContentsTheSame(oldItem: StepItem, newItem: StepItem): Boolean {
                return oldItem.substepItem == newItem.substepItem
            }
        }
    }
}
