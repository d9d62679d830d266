/*
 * Shows Products as cards sized so that visibleItemCount of them span the RecyclerView.
 * onCreateViewHolder fixes each card's size once in its layout params, and bind reuses those
 * params as Picasso's target size, so the two must stay in step.
 */
package com.miderix.thebrowapp.adapters.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.helpers.transformations.RoundedTransformation
import com.miderix.thebrowapp.data.model.recreation.Product
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import com.squareup.picasso.Picasso
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_new_product.*

class CampaignDelegate(private val clickListener: (Product) -> Unit,
                       private val visibleItemCount: Int): AbsListItemAdapterDelegate<Product, Product, CampaignDelegate.ViewHolder>() {

    // Accepts every Product, so this delegate takes all items offered to it.
    override fun isForViewType(item: Product, items: MutableList<Product>, position: Int): Boolean = true

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_new_product, parent, false)

        // Usable width inside the parent's padding: a parent 1080 wide with 24px padding on each
        // side gives 1032.
        var width = parent.width - parent.paddingEnd - parent.paddingStart

        view.layoutParams.apply {
            if(visibleItemCount != 1) {
                // One small_margin is subtracted before the integer division, so with 1032, a 16px
                // margin and visibleItemCount 3 each card is (1032 - 16) / 3 = 338px.
                width = (width - parent.context.resources.getDimensionPixelSize(R.dimen.small_margin)) / visibleItemCount
            }

            this.width = width
            view.layoutParams.height = parent.height
        }

        return ViewHolder(view, clickListener)
    }

    override fun onBindViewHolder(item: Product, holder: ViewHolder, payloads: MutableList<Any>) = holder.bind(item)

    class ViewHolder(override val containerView: View,
                     clickListener: (Product) -> Unit): RecyclerView.ViewHolder(containerView), LayoutContainer {

        init {
            // The lambda reads item when tapped, so it follows whichever Product was bound last.
            containerView.setOnClickListener { clickListener.invoke(item) }
        }

        lateinit var item: Product

        fun bind(product: Product) {
            this.item = product
            nameTxt.text = item.name

            // Without promotedImage the placeholder is set directly, so a recycled card does not
            // keep the previous product's image.
            if(item.promotedImage != null) {
                Picasso.get()
                        .load(item.promotedImage)
                        .placeholder(R.drawable.bg_placeholder)
                        .resize(containerView.layoutParams.width, containerView.layoutParams.height)
                        .centerCrop()
                        .onlyScaleDown()
                        .transform(RoundedTransformation(containerView.resources.getDimension(R.dimen.radius_5)))
                        .into(promotedImg)
            } else
                promotedImg.setImageResource(R.drawable.bg_placeholder)

        }
    }
}
