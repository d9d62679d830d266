/*
 * Shows a Video as a row with its title and thumbnail in item_video. Tapping anywhere on the row
 * passes the holder's current video to the callback, which takes it as a Mastery.
 */
package com.miderix.thebrowapp.adapters.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.adapters.holders.VideoViewHolder
import com.miderix.thebrowapp.data.model.Mastery
import com.miderix.thebrowapp.data.model.recreation.Video
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_video.*

class VideoDelegate(private val clickListener:(Mastery)->Unit) : MasteryDelegate<Video, VideoDelegate.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_video, parent, false),
            clickListener
        )
    }

    class ViewHolder(override val containerView: View, clickListener: (data: Mastery) -> Unit)
        : VideoViewHolder<Video>(containerView),
        LayoutContainer {
        init {
            // Attached once per holder, but item is read at tap time, so the callback gets the
            // video last bound, not one from creation.
            containerView.setOnClickListener {
                clickListener.invoke(this.item)
            }
        }
        override fun setData() {
            titleTxt.text = item.title
            thumbnail.loadVideo(item)
        }
    }
}
