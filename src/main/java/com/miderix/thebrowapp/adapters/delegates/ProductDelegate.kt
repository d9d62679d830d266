/*
 * Shows Product entries in a mixed ListItem list through the adapterdelegates4 library.
 * isForViewType claims only ProductItem rows, onCreateViewHolder inflates item_product, and
 * onBindViewHolder unwraps the Product and passes it to bind. A click on the whole row sends the
 * bound Product to clickListener.
 */
package com.miderix.thebrowapp.adapters.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.adapters.helper.ListItem
import com.miderix.thebrowapp.adapters.helper.ProductItem
import com.miderix.thebrowapp.data.model.recreation.Product
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import com.squareup.picasso.Picasso
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_product.view.*

class ProductDelegate(private val clickListener: (Product) -> Unit) : AbsListItemAdapterDelegate<ProductItem, ListItem, ProductDelegate.ViewHolder>() {

    class ViewHolder(
        override val containerView: View,
        clickListener: (Product) -> Unit
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        /**
         * This is set in bind, so a click that comes before the first bind throws
         * UninitializedPropertyAccessException.
         */
        lateinit var item: Product

        init {
            containerView.setOnClickListener {


                clickListener(item)
            }
        }

        fun bind(product: Product) {
            item = product
            // Picasso loads the image asynchronously; if the load fails, the view shows
            // bg_placeholder.
            Picasso.get().load(product.image)
                    .error(R.drawable.bg_placeholder)
                    .into(containerView.icon)
            containerView.name.text = product.name
            containerView.description.text = product.shortDescription
            // GONE also removes the label's space from the layout, so rows without the new flag
            // close the gap.
            containerView.newLabelTxt.visibility = if (product.isNew) View.VISIBLE else View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_product, parent, false), clickListener)
    }

    override fun isForViewType(item: ListItem, items: List<ListItem>, position: Int)
            = item is ProductItem

    // Payloads are ignored, so every partial rebind rebuilds the whole row.
    override fun onBindViewHolder(item: ProductItem, holder: ProductDelegate.ViewHolder, payloads: List<Any>) {
        holder.bind(item.product)
    }
}
