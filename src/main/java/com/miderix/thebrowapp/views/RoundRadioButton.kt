/*
 * A checkable ConstraintLayout that inflates an icon layout or a text layout, chosen by the
 * buttonType attribute, and restyles its children whenever its checked state changes. Construction
 * reads both attribute sets, inflates the chosen layout, sets the label text, installs a click
 * handler and applies the initial styling. toggle, setChecked and setRecommended all end in
 * setCheckBehavior, which derives the look from the checked flag, the recommended flag and the
 * type. A click can only check the button, never uncheck it, and only toggle notifies the
 * listener; nothing here unchecks other buttons.
 */
package com.miderix.thebrowapp.views

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Checkable
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.helpers.transformations.CircleTransformation
import com.squareup.picasso.Picasso

class RoundRadioButton : ConstraintLayout, Checkable {
    companion object {
        private const val BIG_SCALE = 1.16F
        private const val DEFAULT_SCALE = 1F
        private const val SELECTED_ALPHA = 1.0F
        private const val DEFAULT_ALPHA = 0.6F
        /**
         * ICON and TEXT are the values compared against the buttonType attribute, and ICON is also
         * the default.
         */
        private const val ICON = 0
        private const val TEXT = 1
        // Inherited attributes read from the layout; sorted before use by obtainStyledAttributes
        private val ATTRS = intArrayOf(android.R.attr.text, android.R.attr.icon)
    }
    override fun isChecked(): Boolean = mChecked

    /**
     * The listener receives this view's id. A direct setChecked call does not notify it.
     */
    override fun toggle() {
        setChecked(!mChecked)
        if (type == ICON) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        setCheckBehavior()
        onCheckedChangeListener?.onCheckedChanged(id)
    }

    override fun setChecked(checked: Boolean) {
        mChecked = checked
        setCheckBehavior()
    }

    /**
     * The recommended flag is never cleared, so every later state change uses the recommended
     * branches of setCheckBehavior. Checking happens without notifying the listener.
     */
    fun setRecommended() {
        recommended = true
        findViewById<TextView>(R.id.recommendedTxt).visibility = View.VISIBLE
        setChecked(true)
    }

    interface OnCheckedChangeListener {
        fun onCheckedChanged(id: Int)
    }

    fun addOnCheckChangeListener(onCheckedChangeListener: OnCheckedChangeListener?) {
        this.onCheckedChangeListener = onCheckedChangeListener
    }

    fun removeOnCheckChangeListener() {
        onCheckedChangeListener = null
    }
    private var mChecked: Boolean = false
    private var onCheckedChangeListener: OnCheckedChangeListener? = null
    private var type = ICON
    private var recommended = false

    constructor(context: Context) : super(context) {
        // Because of the sorting, the positions of text and icon in the typed array are found with
        // indexOf rather than fixed indices.
        ATTRS.sort()
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        ATTRS.sort()
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        ATTRS.sort()
        init(context, attrs, defStyleAttr)
    }

    private fun setCheckBehavior() {
        // Branches are tested in order, so the recommended flag wins over the type. For example,
        // checked and recommended gives the recommended background with no tint, a scale of 1.16
        // and a visible circle. Unchecked TEXT gives normal weight, alpha 0.6 and a GONE circle.
        findViewById<View>(R.id.circle).visibility = if (mChecked && recommended) {
            findViewById<ImageView>(R.id.icon).setBackgroundResource(R.drawable.bg_recommended_shape)
            findViewById<ImageView>(R.id.icon).backgroundTintList = null
            findViewById<ImageView>(R.id.icon).scaleX = BIG_SCALE
            findViewById<ImageView>(R.id.icon).scaleY = BIG_SCALE
            findViewById<TextView>(R.id.nameTxt).visibility = View.VISIBLE
            View.VISIBLE
        }  else if (mChecked && type == TEXT) {
            // Passing the current typeface with BOLD derives a bold variant of the same family.
            findViewById<TextView>(R.id.nameTxt).setTypeface(findViewById<TextView>(R.id.nameTxt).typeface, Typeface.BOLD)
            findViewById<TextView>(R.id.nameTxt).alpha = SELECTED_ALPHA
            View.VISIBLE
        } else if (!mChecked && recommended) {
            findViewById<ImageView>(R.id.icon).setBackgroundResource(R.drawable.bg_fab)
            findViewById<ImageView>(R.id.icon).backgroundTintList = ContextCompat.getColorStateList(context, R.color.bgNotSelectedToggle)
            findViewById<ImageView>(R.id.icon).scaleX = DEFAULT_SCALE
            findViewById<ImageView>(R.id.icon).scaleY = DEFAULT_SCALE
            findViewById<TextView>(R.id.nameTxt).visibility = View.INVISIBLE
            View.INVISIBLE
        } else if (!mChecked && type == TEXT) {
            // Typeface.create with NORMAL is used to drop the bold style set when the button was
            // checked.
            findViewById<TextView>(R.id.nameTxt).setTypeface(Typeface.create(findViewById<TextView>(R.id.nameTxt).typeface, Typeface.NORMAL))
            findViewById<TextView>(R.id.nameTxt).alpha = DEFAULT_ALPHA
            View.GONE
        } else  if (mChecked) {
            findViewById<ImageView>(R.id.icon).setBackgroundResource(R.drawable.bg_fab)
            findViewById<ImageView>(R.id.icon).backgroundTintList = ContextCompat.getColorStateList(context, R.color.bgSelectedToggle)
            findViewById<ImageView>(R.id.icon).scaleX = BIG_SCALE
            findViewById<ImageView>(R.id.icon).scaleY = BIG_SCALE
            findViewById<TextView>(R.id.nameTxt).visibility = View.VISIBLE
            View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.icon).setBackgroundResource(R.drawable.bg_fab)
            findViewById<ImageView>(R.id.icon).backgroundTintList = ContextCompat.getColorStateList(context, R.color.bgNotSelectedToggle)
            findViewById<ImageView>(R.id.icon).scaleX = DEFAULT_SCALE
            findViewById<ImageView>(R.id.icon).scaleY = DEFAULT_SCALE
            findViewById<TextView>(R.id.nameTxt).visibility = View.INVISIBLE
            View.INVISIBLE
        }
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0, defStyleRes: Int = 0) {
        // The inherited Android attributes and the custom styleable are read as two typed arrays.
        // The label lets the inner block pass the outer array, and each array is recycled after
        // setAttributes has read from it.
        context.obtainStyledAttributes(attrs, ATTRS, defStyleAttr, defStyleRes).apply inherited@{
            context.obtainStyledAttributes(attrs, R.styleable.RoundRadioButton, defStyleAttr, defStyleRes).apply {
                setAttributes(this@inherited, this)
                recycle()
            }
            recycle()
        }
    }

    private fun setAttributes(
        inhAttrsArray: TypedArray,
        attrsArray: TypedArray
    ) {
        // buttonType is the only attribute of the RoundRadioButton styleable; if it is absent the
        // type stays ICON.
        type = attrsArray.getInt(R.styleable.RoundRadioButton_buttonType, type)

        when(type) {
            ICON -> {
                // ic_full_arch is used when the layout gives no android:icon.
                val iconId = inhAttrsArray.getResourceId(ATTRS.indexOf(android.R.attr.icon), R.drawable.ic_full_arch)
                // Passing this as the root attaches the inflated children to this layout, which
                // the later findViewById calls and setCheckBehavior depend on.
                inflate(context, R.layout.layout_radio_button_icon, this)
                isHapticFeedbackEnabled = true
                // Picasso loads the icon asynchronously and crops it to a circle before setting it
                // on the icon view.
                Picasso.get().load(iconId).transform(CircleTransformation()).into(findViewById<ImageView>(R.id.icon))
            }
            TEXT -> {
                inflate(context, R.layout.layout_radio_button_text, this)
            }
        }

        findViewById<TextView>(R.id.nameTxt).text = inhAttrsArray.getText(
            ATTRS.indexOf(
                android.R.attr.text
            )
        )

        setOnClickListener {
            // Clicking an already checked button does nothing, so the only way to uncheck it is
            // setChecked(false).
            if (!isChecked) this.toggle()
        }

        // Applies the unchecked styling for the inflated type, since mChecked starts false.
        setCheckBehavior()
    }

}
