/*
 * A checkable icon tile that inflates item_checkable_icon, sets its label, tint, style type and
 * image from XML attributes, and becomes checked when clicked. A click on an unchecked tile calls
 * onItemSelected first and then sets isChecked, whose setter restyles the icon and label. A click
 * on a checked tile does nothing, so only code unchecks it.
 */
package com.miderix.thebrowapp.ui.survey.widgets

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.setVisible
import com.miderix.thebrowapp.common.helpers.noCache
import com.miderix.thebrowapp.common.helpers.transformations.RoundedTransformation
import com.squareup.picasso.Picasso

class IconRadioButton constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Every assignment, even of the same value, reapplies the styling through setCheckBehavior.
     */
    var isChecked: Boolean = false
        set(value) {
            field = value
            setCheckBehavior()
        }
    private var type: Type = Type.ELEVATED
    var onItemSelected: () -> Unit = {}

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    init {
        inflate(context, R.layout.item_checkable_icon, this)
        context.obtainStyledAttributes(attrs, R.styleable.IconRadioButton, 0, 0).apply {
            // Without a label attribute the text view is hidden instead of shown empty.
            if (hasValue(R.styleable.IconRadioButton_label)) {
                findViewById<TextView>(R.id.outText).text = getString(R.styleable.IconRadioButton_label)
            } else {
                findViewById<TextView>(R.id.outText).setVisible(false)
            }
            findViewById<ImageView>(R.id.icon).backgroundTintList = getColorStateList(R.styleable.IconRadioButton_iconBackgroundTint)
            // A missing or unknown type attribute falls back to ELEVATED, e.g. 1 gives FLAT while
            // 0 or 5 give ELEVATED.
            type = Type.getValue(getInt(R.styleable.IconRadioButton_type, 0))
            Picasso.get().load(getResourceId(R.styleable.IconRadioButton_buttonIcon, 0))
                    .noCache()
                    .transform(
                        RoundedTransformation(
                        context.resources.getDimension(R.dimen.radius_16)
                    ))
                    .into(findViewById<ImageView>(R.id.icon))
            // The typed array must be recycled after its last read.
            recycle()
        }

        // Calling onItemSelected before setting isChecked lets the owner uncheck the other tiles
        // first.
        setOnClickListener {
            if (!isChecked) {
                onItemSelected.invoke()
                isChecked = true
            }
        }
    }

    /**
     * Only FLAT tiles change elevation, raised when checked and set to 0 when not; ELEVATED tiles
     * keep their layout elevation.
     */
    private fun setCheckBehavior() {
        if (isChecked) {
            if (type == Type.FLAT) findViewById<ImageView>(R.id.icon).elevation = context.resources.getDimension(R.dimen.default_elevation)
            findViewById<ImageView>(R.id.icon).foreground = ContextCompat.getDrawable(context, R.drawable.bg_icon_check)
            findViewById<TextView>(R.id.outText).setTypeface(findViewById<TextView>(R.id.outText).typeface, Typeface.BOLD)
        } else {
            if (type == Type.FLAT) findViewById<ImageView>(R.id.icon).elevation = 0f
            findViewById<ImageView>(R.id.icon).foreground = null
            // A NORMAL variant of the current typeface is created so that an earlier bold is
            // cleared.
            findViewById<TextView>(R.id.outText).setTypeface(Typeface.create(findViewById<TextView>(R.id.outText).typeface, Typeface.NORMAL))
        }
    }

    enum class Type(val value: Int) {
        ELEVATED(0), FLAT(1);

        companion object {
            fun getValue(value: Int) = values().firstOrNull { it.value == value } ?: ELEVATED
        }
    }
}
