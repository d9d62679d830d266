/*
 * Builds one tab entry as a ConstraintLayout with an icon stacked above a horizontally centred
 * text label. The init block creates both children, gives each a generated id and joins them in a
 * packed vertical chain, so the pair stays together and centred in the parent. The public
 * properties are plain fields: they reach the screen only when update() copies them onto the
 * children. updateColor and setChecked change colours directly without needing update().
 */
package com.miderix.stepper.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.aceinteract.android.stepper.R

class TabBubbleViewItem(context: Context) : ConstraintLayout(context) {
    private val textView: TextView
    private val imageView: ImageView
    internal var stepId: Int = 0
    var text: String = ""
    var textAppearance: Int = 0
    var iconPadding: Int = 0
    var textColor: Int = 0
    var iconColor: Int = 0
    var icon: Drawable? = null

    init {
        clipChildren = false
        clipToPadding = false
        // ConstraintSet connects views by id, so this view and both children need ids before the
        // constraints below are built.
        id = View.generateViewId()

        textView = TextView(context).apply {
            id = View.generateViewId()
            gravity = Gravity.CENTER_HORIZONTAL
        }
        imageView = ImageView(context).apply { id = View.generateViewId() }

        // A width of 0 means match constraints, so the text spans from parent start to parent end
        // and its CENTER_HORIZONTAL gravity centres the words.
        textView.layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT)
        imageView.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

        this.addView(imageView)
        this.addView(textView)

        ConstraintSet().apply {
            // clone reads the layout params of the children already added, so it has to run after
            // both addView calls.
            clone(this@TabBubbleViewItem)

            // iconPadding is read here during construction, while it still holds 0; setting it
            // later does not change these margins.
            connect(
                imageView.id,
                ConstraintSet.START,
                ConstraintSet.PARENT_ID,
                ConstraintSet.START,
                iconPadding
            )
            connect(
                imageView.id,
                ConstraintSet.END,
                ConstraintSet.PARENT_ID,
                ConstraintSet.END,
                iconPadding
            )
            connect(imageView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            // Bottom of the icon to top of the text, together with the reverse link below, forms
            // the vertical chain.
            connect(imageView.id, ConstraintSet.BOTTOM, textView.id, ConstraintSet.TOP)
            connect(textView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(textView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            connect(
                textView.id,
                ConstraintSet.TOP,
                imageView.id,
                ConstraintSet.BOTTOM,
                context.resources.getDimensionPixelSize(R.dimen.tab_icon_margin)
            )
            connect(textView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)

            setVerticalChainStyle(imageView.id, ConstraintSet.CHAIN_PACKED)
            setVerticalChainStyle(textView.id, ConstraintSet.CHAIN_PACKED)

            applyTo(this@TabBubbleViewItem)
        }
    }

    fun update() {
        textView.text = text
        // The text appearance can carry its own colour, so textColor is set after it to make the
        // field's colour win.
        textView.setTextAppearance(textAppearance)
        imageView.setImageDrawable(icon)
        textView.setTextColor(textColor)
        imageView.imageTintList = ColorStateList.valueOf(iconColor)
    }

    /**
     * Text and icon always end up with the same colour, so any iconColor set earlier is replaced.
     */
    fun updateColor(newColor: Int) {
        textColor = newColor
        iconColor = textColor
        textView.setTextColor(textColor)
        imageView.imageTintList = ColorStateList.valueOf(iconColor)
    }

    /**
     * Besides recolouring text and icon, tints this view's background; the tint shows only if a
     * background drawable is set.
     */
    fun setChecked(textColor: Int, bgColor: Int) {
        updateColor(textColor)
        backgroundTintList = ColorStateList.valueOf(bgColor)
    }
}
