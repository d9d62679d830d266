/*
 * Base holder for Mastery rows: bind stores the item in the lateinit field and then calls setData,
 * which each subclass implements to fill its views from item. Reading item before the first bind
 * throws, because the field is still uninitialized.
 */
package com.miderix.thebrowapp.adapters.holders

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.miderix.thebrowapp.data.model.Mastery

import kotlinx.android.extensions.LayoutContainer

abstract class VideoViewHolder<T>(
    override val containerView: View
) : RecyclerView.ViewHolder(containerView), LayoutContainer where T : Mastery {

    lateinit var item: T

    fun bind(item: T) {
        this.item = item
        setData()
    }

    abstract fun setData()
}
