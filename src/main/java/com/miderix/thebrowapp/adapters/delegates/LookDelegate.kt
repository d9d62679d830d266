/*
 * Binds Look items into the item_video_big layout, and a tap anywhere on the row passes the Look
 * to the Mastery click listener.
 */
package com.miderix.thebrowapp.adapters.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.adapters.holders.VideoViewHolder
import com.miderix.thebrowapp.data.model.Mastery
import com.miderix.thebrowapp.data.model.recreation.Look
import kotlinx.android.synthetic.main.item_video_big.*

class LookDelegate(private val clickListener: (Mastery) -> Unit): MasteryDelegate<Look, LookDelegate.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_video_big, parent, false)
        return ViewHolder(view, clickListener)
    }

    class ViewHolder(override val containerView: View,
                     clickListener: (Mastery) -> Unit): VideoViewHolder<Look>(containerView) {

        init {
            // Set once per holder, the tap reads item at that moment and so reports the Look bound
            // most recently.
            containerView.setOnClickListener { clickListener.invoke(item) }
        }

        override fun setData() {
            // let runs only for a non-null video, so for a Look without one the title and
            // thumbnail keep whatever an earlier bind put there.
            item.video?.let {
                titleTxt.text = item.video?.title
                thumbnail.loadVideo(it)
            }
        }
    }
}
