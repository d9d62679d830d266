package com.miderix.thebrowapp.adapters.delegates

import com.miderix.thebrowapp.adapters.holders.VideoViewHolder
import com.miderix.thebrowapp.data.model.Mastery
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

/**
 * Each Mastery adapter has a single delegate, so it takes every item; binding hands the item to
 * the holder.
 */
abstract class MasteryDelegate<T : Mastery, VH : VideoViewHolder<T>> : AbsListItemAdapterDelegate<T, T, VH>() {

    override fun isForViewType(item: T, items: MutableList<T>, position: Int): Boolean = true

    override fun onBindViewHolder(item: T, holder: VH, payloads: MutableList<Any>) {
        holder.bind(item)
    }
}
