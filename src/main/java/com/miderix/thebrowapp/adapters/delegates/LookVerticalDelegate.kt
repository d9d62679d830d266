/*
 * Renders a Look as a vertical video card in a list. MasteryDelegate supplies the binding, and
 * this delegate only inflates item_video_vertical and hands both callbacks to each new ViewHolder.
 * Each holder wires the view button once, when it is built, and fills in the video fields through
 * setData.
 */
package com.miderix.thebrowapp.adapters.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.adapters.holders.VideoViewHolder
import com.miderix.thebrowapp.data.model.Mastery
import com.miderix.thebrowapp.data.model.recreation.Look
import kotlinx.android.synthetic.main.item_video_vertical.view.*

class LookVerticalDelegate(
        private val clickListener: ((Mastery) -> Unit),
        private val videoClickListener: ((url: String, title: String) -> Unit)) : MasteryDelegate<Look, LookVerticalDelegate.ViewHolder>() {

    class ViewHolder (
            override val containerView: View,
            clickListener: (Mastery) -> Unit,
            val videoClickListener: ((url: String, title: String) -> Unit)) : VideoViewHolder<Look>(containerView) {

        /**
         * The listener is attached once per holder and reads item only when clicked, so a reused
         * holder reports the Look it was last bound to.
         */
        init {
            containerView.viewBtn.setOnClickListener {
                clickListener(item)
            }
        }

        override fun setData() {
            // When video is null, setData changes none of the views, so the card keeps whatever
            // text and thumbnail it already showed.
            item.video?.let {
                containerView.titleTxt.text = it.title
                containerView.descriptionTxt.text = item.description
                containerView.thumbnail.loadVideo(it)
                // This listener is replaced on every bind and captures the current video, so it
                // sends that video's URL and title.
                containerView.thumbnail.setOnClickListener { _ -> videoClickListener(it.videoUrl, it.title) }
                containerView.viewBtn.text = containerView.context.getString(R.string.mastery_looks_action)
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder
            = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_video_vertical, parent, false),
            clickListener,
            videoClickListener)
}
