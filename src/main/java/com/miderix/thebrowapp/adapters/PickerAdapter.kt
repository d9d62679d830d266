/*
 * Base class for the icon pickers. It inflates the layout a subclass passes in, loads each item's
 * icon as a circle into the icon view and reports row taps as positions to an optional listener.
 * Subclasses call super in onBindViewHolder and then style the same row. getItemAt turns a chosen
 * position into its item and marks that item as the only one selected.
 */
package com.miderix.thebrowapp.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.adapters.helper.ViewHolder
import com.miderix.thebrowapp.common.helpers.transformations.CircleTransformation
import com.miderix.thebrowapp.data.PickerItem
import com.squareup.picasso.Picasso

/**
 * Every layout passed as layoutId must contain a view with id icon, which onBindViewHolder looks
 * up.
 */
abstract class PickerAdapter(
        internal val data: ArrayList<PickerItem>,
        private val layoutId: Int
) : RecyclerView.Adapter<ViewHolder>() {

    /**
     * While this is null, taps on rows do nothing.
     */
    var clickListener: OnClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false))
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]

        with(holder.itemView) {
            Picasso.get().load(item.icon).transform(CircleTransformation()).into(findViewById<ImageView>(R.id.icon))
            // The position reported is the one this row was bound with.
            setOnClickListener { clickListener?.onItemClicked(position) }
        }
    }

    /**
     * Sets selected to false on every other item, so after a call exactly one item is selected. An
     * index outside data throws. Rows are not redrawn here.
     */
    fun getItemAt(layoutPosition: Int): PickerItem {
        data.forEachIndexed { index, item ->
            item.selected = index == layoutPosition
        }

        return data[layoutPosition]
    }

    interface OnClickListener {
        fun onItemClicked(position: Int)
    }
}
