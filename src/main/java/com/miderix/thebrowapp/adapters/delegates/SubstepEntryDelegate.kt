/*
 * Renders one technique substep row. The adapter routes every StepItem here, and onBindViewHolder
 * unwraps it to its SubstepItem for the holder. The holder stores that substep in item so its
 * click handlers read current data. Product and video taps go to the two callbacks given to the
 * delegate, which passes them unchanged into every holder it creates.
 */
package com.miderix.thebrowapp.adapters.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.adapters.helper.ListItem
import com.miderix.thebrowapp.adapters.helper.StepItem
import com.miderix.thebrowapp.data.model.recreation.Product
import com.miderix.thebrowapp.data.model.recreation.SubstepItem
import com.miderix.thebrowapp.data.model.recreation.Video
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import com.squareup.picasso.Picasso
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_technique_step.*

class SubstepEntryDelegate(
    private val productClickListener: (product: Product?) -> Unit,
    private val videoClickListener: (String?, Video) -> Unit
) : AbsListItemAdapterDelegate<StepItem, ListItem, SubstepEntryDelegate.ViewHolder>() {
    // Inflates without attaching (false) because RecyclerView attaches the row itself.
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_technique_step, parent, false),
            productClickListener, videoClickListener
        )
    }

    override fun isForViewType(item: ListItem, items: MutableList<ListItem>, position: Int): Boolean {
        return item is StepItem
    }

    override fun onBindViewHolder(item: StepItem, holder: ViewHolder, payloads: MutableList<Any>) {
        holder.bind(item.substepItem)
    }

    class ViewHolder(override val containerView: View,
                     private var productClickListener: (product: Product?) -> Unit,
                     private var videoClickListener: (String?, Video) -> Unit) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {

        /**
         * Assigned by bind; the image click handler set in init reads it at tap time, so a
         * recycled holder reports the product it currently shows.
         */
        lateinit var item: SubstepItem

        init {
            productImg.setOnClickListener {
                productClickListener.invoke(item.product)
            }

        }
        fun bind(substep: SubstepItem) {
            item = substep
            productNameTxt.visibility = if (item.product?.name != null) {
                productNameTxt.text = item.product?.name
                View.VISIBLE
            } else {
                View.GONE
            }
            // A missing image leaves the slot INVISIBLE rather than GONE, so it still takes its
            // space, unlike the name and video views.
            productImg.visibility = if (item.product?.image != null) {
                Picasso.get().load(item.product!!.image).placeholder(R.drawable.bg_placeholder).into(productImg)
                View.VISIBLE
            }else{
                View.INVISIBLE
            }
            videoGroup.visibility = if (item.product?.howToVideoObj != null) {
                item.product?.howToVideoObj?.let { video ->
                    videoTitleTxt.text = video.title
                    thumbnail.loadVideo(video)
                    // These listeners are replaced on each bind that has a video; the video is
                    // captured from this bind, while the product name is read again when tapped.
                    thumbnail.setOnClickListener {
                        videoClickListener.invoke(item.product?.name, video)
                    }
                    videoTitleTxt.setOnClickListener {
                        videoClickListener.invoke(item.product?.name, video)
                    }
                }
                View.VISIBLE
            } else {
                View.GONE
            }
            // The label is built from the parent step's index and this substep's index through the
            // format_substep_big string resource.
            substepTxt.text = containerView.context.getString(
                R.string.format_substep_big,
                item.parentIndex,
                item.index
            )
            descriptionTxt.text = item.text
        }
    }
}
