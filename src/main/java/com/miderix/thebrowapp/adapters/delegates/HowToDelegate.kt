/*
 * Binds Products that carry a how-to video into the item_video layout, and a tap anywhere on the
 * row sends the item to the Mastery click listener. setData draws only from howToVideoObj, and
 * when that is null the title, new label and thumbnail are left as they were.
 */
package com.miderix.thebrowapp.adapters.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.adapters.holders.VideoViewHolder
import com.miderix.thebrowapp.data.model.Mastery
import com.miderix.thebrowapp.data.model.recreation.Product
import kotlinx.android.synthetic.main.item_video.*

class HowToDelegate(private val clickListener: (Mastery) -> Unit): MasteryDelegate<Product, HowToDelegate.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_video, parent, false)
        return ViewHolder(view, clickListener)
    }

    class ViewHolder(override val containerView: View,
                     clickListener: (Mastery) -> Unit): VideoViewHolder<Product>(containerView) {

        init {
            containerView.setOnClickListener { clickListener.invoke(item) }
        }

        override fun setData() {

            val video = item.howToVideoObj

            video?.let {
                titleTxt.text = it.title
                // The new label is shown only for products flagged isNew and hidden otherwise, so
                // a recycled row does not keep it.
                newLabelTxt.visibility = if(item.isNew) View.VISIBLE else View.GONE
                thumbnail.loadVideo(video)
            }
        }
    }
}
