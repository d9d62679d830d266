/*
 * Shade picker built on the shared picker base. It also shows a star on rows whose item is
 * recommended.
 */
package com.miderix.thebrowapp.adapters

import android.view.View
import android.widget.ImageView
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.adapters.helper.ViewHolder
import com.miderix.thebrowapp.data.PickerItem

class ShadePickerAdapter(data: ArrayList<PickerItem>) : PickerAdapter(data, R.layout.item_picker_shade) {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        data[position].let {
            with(holder.itemView) {
                // Visibility is set in both cases because rows are recycled. Otherwise a star left
                // from an earlier recommended item would stay on.
                findViewById<ImageView>(R.id.starImg).visibility = if (it.recommended) View.VISIBLE else View.GONE
            }
        }
    }
}
