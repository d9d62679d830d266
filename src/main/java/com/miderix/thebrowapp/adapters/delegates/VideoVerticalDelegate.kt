/*
 * Shows a Video in the item_video_vertical layout with only the thumbnail clickable. A tap sends
 * the video's URL and title to the callback, and the description and view button are hidden on
 * every bind.
 */
package com.miderix.thebrowapp.adapters.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.adapters.holders.VideoViewHolder
import com.miderix.thebrowapp.common.setVisible
import com.miderix.thebrowapp.data.model.recreation.Video
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_video_vertical.*

class VideoVerticalDelegate(private val videoClickListener : (url:String, title: String)->Unit)
    : MasteryDelegate<Video, VideoVerticalDelegate.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_video_vertical, parent, false), videoClickListener
        )
    }

    class ViewHolder(override val containerView: View, private val videoClickListener : (url:String, title: String) -> Unit)
        : VideoViewHolder<Video>(containerView), LayoutContainer {
        override fun setData() {
            titleTxt.text = item.title
            thumbnail.loadVideo(item)
            // Re-attached on each bind, and the lambda reads item when tapped, so it sends the
            // currently bound video's URL and title.
            thumbnail.setOnClickListener {
                videoClickListener.invoke(item.videoUrl, item.title)
            }
            // Hidden on every bind, so no recycled row of this type ever shows these two controls.
            descriptionTxt.setVisible(false)
            viewBtn.setVisible(false)
        }
    }
}
