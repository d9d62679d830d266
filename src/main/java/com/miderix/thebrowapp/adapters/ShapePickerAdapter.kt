/*
 * Shape picker built on the shared picker base. It gives recommended items their own untinted
 * background and all other items a white-tinted one.
 */
package com.miderix.thebrowapp.adapters

import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.adapters.helper.ViewHolder
import com.miderix.thebrowapp.data.PickerItem

class ShapePickerAdapter(data: ArrayList<PickerItem>) : PickerAdapter(data, R.layout.item_picker_shape) {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        data[position].let { item ->
            with(holder.itemView) {
                // The bound item is stored as the row's tag and replaced on every bind.
                tag = item

                // Recommended items get bg_recommended_shape with no tint. Others get bg_fab
                // tinted white.
                val (backgroundRes, tint) = if (item.recommended) {
                    Pair(R.drawable.bg_recommended_shape, null)
                } else {
                    Pair(R.drawable.bg_fab, ContextCompat.getColorStateList(context, R.color.white))
                }

                with(findViewById<ImageView>(R.id.icon)) {
                    setBackgroundResource(backgroundRes)
                    // The tint is assigned on every bind, null included, so a recycled row does
                    // not keep the white tint from a previous non-recommended item.
                    backgroundTintList = tint
                }
            }
        }
    }
}
