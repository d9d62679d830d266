/*
 * Adapter for Video lists that registers one VideoDelegate, hands it the click listener, and gives
 * the base class DIFF_CALLBACK for list diffing.
 */
package com.miderix.thebrowapp.adapters

import androidx.recyclerview.widget.DiffUtil
import com.miderix.thebrowapp.adapters.delegates.VideoDelegate
import com.miderix.thebrowapp.data.model.Mastery
import com.miderix.thebrowapp.data.model.recreation.Video

class VideoDelegationAdapter(clickListener: (Mastery) -> Unit): MasteryDelegationAdapter<Video>(clickListener, DIFF_CALLBACK){

    init {
        delegatesManager.addDelegate(VideoDelegate(clickListener))
    }

    companion object {
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Video>() {
            // Rows match by id alone, so a changed Video with the same id keeps its row and is
            // rebound only if the == check in areContentsTheSame fails.
            override fun areItemsTheSame(oldItem: Video, newItem: Video): Boolean =
                    oldItem.id == newItem.id

            override fun areContentsTheSame(oldItem: Video, newItem: Video): Boolean =
                    oldItem == newItem
        }

    }
}
