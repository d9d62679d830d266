/*
 * Draws the header row for one Step category in a mixed ListItem list, with a title, an icon, an
 * expand arrow and a divider. The adapterdelegates4 flow selects StepCategoryItem rows, inflates
 * item_technique and binds the wrapped Step. A click on the row passes the bound Step to
 * clickListener. The arrow is drawn from the Step's expanded flag, which this file only reads.
 */
package com.miderix.thebrowapp.adapters.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.adapters.StepByStepAdapter
import com.miderix.thebrowapp.adapters.helper.ListItem
import com.miderix.thebrowapp.adapters.helper.StepCategoryItem
import com.miderix.thebrowapp.data.model.recreation.Step
import com.miderix.thebrowapp.data.model.recreation.StepEnum
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_technique.view.*

class StepCategoryDelegate(private val clickListener: (Step) -> Unit) : AbsListItemAdapterDelegate<StepCategoryItem, ListItem, StepCategoryDelegate.ViewHolder>() {

    class ViewHolder(
            override val containerView: View,
            clickListener: (Step) -> Unit) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        lateinit var item: Step

        init {
            containerView.setOnClickListener {
                clickListener( item )
            }
        }

        fun bind(step: Step) {
            item = step
            // The title combines the step number with its localized title through the format_step
            // string, for example index 2 and its title resource.
            containerView.stepNameTxt.text = containerView.context.getString(R.string.format_step, step.index, containerView.context.getString(step.titleResId))
            // The icon is not taken from the Step itself; it is looked up in StepEnum by the
            // Step's id.
            containerView.stepImg.setImageResource(StepEnum.getStep(step.id).iconResId)

            // The arrow's angle comes from StepByStepAdapter's constants, ROTATION_180 when
            // expanded and ROTATION_0 otherwise.
            containerView.toggleImg.rotation = if (item.expanded) StepByStepAdapter.ROTATION_180 else StepByStepAdapter.ROTATION_0
            // adapterPosition is read at bind time, so position 0 hides the divider and positions
            // 1 and later show it.
            containerView.divider.visibility = if (adapterPosition == 0) View.GONE else View.VISIBLE
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_technique, parent, false), clickListener)
    }

    override fun isForViewType(item: ListItem, items: List<ListItem>, position: Int) = item is StepCategoryItem

    override fun onBindViewHolder(item: StepCategoryItem, holder: StepCategoryDelegate.ViewHolder, payloads: List<Any>) {
        holder.bind(item.step)
    }

}
