/*
 * Taps and closes reach the caller through two listener interfaces. A tap clears the dismiss
 * listener and then passes the tapped option's tag to the click listener, so a later close reports
 * nothing. A cancel or dismiss without a tap calls onDismiss once and then drops both listeners.
 * Each option row is chained under the divider of the row before it. The first row sits under the
 * drag handle, and the last divider is pinned to the bottom of the sheet, which sets the sheet's
 * height.
 */
package com.miderix.thebrowapp.views

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.miderix.thebrowapp.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import java.io.Serializable

/**
 * Bottom sheet built in code: a drag handle, then an icon, text and divider for each option,
 * stacked top to bottom. The options travel in the arguments, so a chooser the system recreates
 * with the no-argument constructor shows them again and takes its listeners from its activity.
 */
class ChooserFragment() : BottomSheetDialogFragment() {

    /**
     * Not stored in the arguments, so after the system recreates the sheet these stay null until
     * onAttach fills them.
     */
    private var clickListener: ChooserClickListener? = null
    private var dismissListener: ChooserDismissListener? = null

    constructor(
        options: List<Option>,
        clickListener: ChooserClickListener?,
        dismissListener: ChooserDismissListener?
    ) : this() {
        // Copied into an ArrayList so that the bundle holds a Serializable value.
        arguments = Bundle().apply { putSerializable(OPTIONS, ArrayList(options)) }
        this.clickListener = clickListener
        this.dismissListener = dismissListener
    }

    /**
     * Read from the arguments each time it is used, so a recreated sheet still finds its options.
     */
    @Suppress("UNCHECKED_CAST")
    private val options: List<Option> get() = requireArguments().getSerializable(OPTIONS) as List<Option>

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only when the constructor gave no click listener. Then both listeners come from the host
        // context, and each stays null if the context does not implement that interface.
        if (clickListener == null) {
            clickListener = context as? ChooserClickListener
            dismissListener = context as? ChooserDismissListener
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        container?.background = null
        // Views are added to the sheetView inside the inflated layout, and that view is returned
        // as the fragment's view.
        val view = inflater.inflate(R.layout.fragment_chooser, null).findViewById<ConstraintLayout>(R.id.sheetView)

        // Falls back to 0 when there is no context.
        val margin = context?.resources?.getDimensionPixelSize(R.dimen.default_margin) ?: 0
        val top = View(context).apply {
            id = View.generateViewId()
            setBackgroundResource(R.drawable.bg_filled_rounded_corners_20)
            backgroundTintList = ContextCompat.getColorStateList(context, R.color.fromColorDragBackground)
        }
        // The width is 0 (match constraints), so the handle is 12% of the parent's width, centred
        // by its start and end constraints, and xsmall_margin tall.
        view.addView(top, ConstraintLayout.LayoutParams(0, top.context?.resources?.getDimensionPixelSize(R.dimen.xsmall_margin) ?: 0))
        with(top.layoutParams as ConstraintLayout.LayoutParams) {
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            matchConstraintPercentWidth = 0.12f
        }

        // Holds the id of the previous row's divider. NO_ID means the first row, which is anchored
        // under the handle instead.
        var topConstraint = View.NO_ID
        options.forEach { option ->
            val optionView = TextView(ContextThemeWrapper(context, R.style.BottomSheetItem)).apply {
                id = View.generateViewId()
                tag = option.tag
                // The text and the icon carry the same tag, so tapping either one reports the same
                // option.
                setOnClickListener(onClickListener)
            }
            val iconView = ImageView(context).apply {
                id = View.generateViewId()
                tag = option.tag
                setOnClickListener(onClickListener)
            }

            val divider = View(context).apply {
                id = View.generateViewId()
                setBackgroundColor(ContextCompat.getColor(context, R.color.fromColorDragBackground))
            }

            view.addView(optionView, ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT))
            optionView.text = option.text

            view.addView(iconView, ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // The divider is 1 px tall and runs from the start of the text to the parent's end.
            view.addView(divider, ConstraintLayout.LayoutParams(0, 1))

            iconView.setImageResource(option.iconResId)
            with(iconView.layoutParams as ConstraintLayout.LayoutParams) {
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                topToTop = optionView.id
                bottomToBottom = optionView.id
                marginStart = margin
            }

            with(optionView.layoutParams as ConstraintLayout.LayoutParams) {
                // With options A and B, A goes under the handle and B goes under A's divider.
                topToBottom = if (topConstraint == View.NO_ID) top.id else topConstraint
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                startToEnd = iconView.id
                marginStart = margin
                marginEnd = margin
            }

            with(divider.layoutParams as ConstraintLayout.LayoutParams) {
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                topToBottom = optionView.id
                startToStart = optionView.id
            }

            topConstraint = divider.id
        }

        // After the loop this is the last divider, and pinning it to the bottom closes the
        // vertical chain.
        with(view.findViewById<View>(topConstraint).layoutParams as ConstraintLayout.LayoutParams) {
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        }
        return view
    }


    /**
     * A cancel is followed by onDismiss. The first call here reports and clears, so the second
     * finds both listeners null and does nothing.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        removeListeners()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        removeListeners()
    }

    /**
     * Clearing the dismiss listener first means that closing the sheet after a tap does not also
     * report onDismiss. This listener does not close the sheet itself.
     */
    private val onClickListener = View.OnClickListener {
        dismissListener = null
        clickListener?.onClicked(it.tag)
    }

    private fun removeListeners() {
        dismissListener?.onDismiss()
        clickListener = null
        dismissListener = null
    }

    interface ChooserClickListener {
        fun onClicked(action: Any)
    }

    interface ChooserDismissListener {
        fun onDismiss()
    }

    /**
     * The tag is stored in the arguments with the option, so it has to be serializable itself when
     * the arguments are saved.
     */
    class Option(
        val text: String,
        @DrawableRes val iconResId: Int = 0,
        val tag: Any
    ) : Serializable

    companion object {
        val TAG = "ChooserFragment"
        private const val OPTIONS = "options"
    }
}
