/*
 * Adapter for Video lists in the vertical layout: it passes a no-op Mastery listener to the base
 * class, so taps reach only the two-string videoClickListener given to VideoVerticalDelegate.
 */
package com.miderix.thebrowapp.adapters

import androidx.recyclerview.widget.DiffUtil
import com.miderix.thebrowapp.adapters.delegates.VideoVerticalDelegate
import com.miderix.thebrowapp.data.model.recreation.Video

class VideoVerticalDelegationAdapter(videoClickListener: (String, String) -> Unit): MasteryDelegationAdapter<Video>({ _ -> }, DIFF_CALLBACK){

    init {
        delegatesManager.addDelegate(VideoVerticalDelegate(videoClickListener))
    }

    companion object {
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Video>() {
            // A matching id means the same row, and == then decides whether that row must be
            // rebound.
            override fun areItemsTheSame(oldItem: Video, newItem: Video): Boolean =
                    oldItem.id == newItem.id

            override fun areContentsTheSame(oldItem: Video, newItem: Video): Boolean =
                    oldItem == newItem
        }

    }
}
