/*
 * Binds how-to Products into the item_video_vertical layout with two separate tap targets. viewBtn
 * sends the Product to the Mastery listener, and the thumbnail sends the video's url and title to
 * videoClickListener. Description and button text are set on every bind, but the title, label and
 * thumbnail only when howToVideoObj is present.
 */
package com.miderix.thebrowapp.adapters.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.adapters.holders.VideoViewHolder
import com.miderix.thebrowapp.data.model.Mastery
import com.miderix.thebrowapp.data.model.recreation.Product
import kotlinx.android.synthetic.main.item_video_vertical.*

class HowToVerticalDelegate(private val clickListener: (Mastery) -> Unit,
                            private val videoClickListener: (String, String) -> Unit): MasteryDelegate<Product, HowToVerticalDelegate.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_video_vertical, parent, false)
        return ViewHolder(view, clickListener, videoClickListener)
    }

    class ViewHolder(override val containerView: View,
                     clickListener: (Mastery) -> Unit,
                     private val videoClickListener: (String, String) -> Unit): VideoViewHolder<Product>(containerView) {

        init {
            // Only the button, not the whole row, opens the product.
            viewBtn.setOnClickListener { clickListener.invoke(item) }
        }

        override fun setData() {

            val video = item.howToVideoObj

            video?.let {
                titleTxt.text = it.title
                newLabelTxt.visibility = if(item.isNew) View.VISIBLE else View.GONE
                thumbnail.loadVideo(video)
                // Reassigned on each bind so the listener captures the current video rather than
                // one from a recycled row.
                thumbnail.setOnClickListener { _ -> videoClickListener.invoke(it.videoUrl, it.title) }
            }
            descriptionTxt.text = item.shortDescription
            viewBtn.text = containerView.context.getString(R.string.mastery_product_action)
        }
    }
}
