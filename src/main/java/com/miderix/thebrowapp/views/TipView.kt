/*
 * Builds a tip row from XML attributes. The platform orientation attribute chooses between a
 * horizontal layout that shows an index label and a vertical layout that shows an icon, and both
 * layouts then get the tip text. Each constructor funnels into init, which reads two attribute
 * sets, hands them to setAttributes to inflate and fill the children, then recycles both arrays.
 */
package com.miderix.thebrowapp.views

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.miderix.thebrowapp.R

class TipView : ConstraintLayout {

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs, defStyleAttr)
    }

    private fun init(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) {
        // ATTRS holds only the orientation attribute, so this array has a single slot, at index 0.
        val inhAttrsArray = context.obtainStyledAttributes(attrs, ATTRS, defStyleAttr, defStyleRes)
        val attrsArray = context.obtainStyledAttributes(attrs, R.styleable.TipView, defStyleAttr, defStyleRes)
        setAttributes(attrsArray, inhAttrsArray)
        inhAttrsArray.recycle()
        attrsArray.recycle()
    }

    private fun setAttributes(attrsArray: TypedArray, inhAttrsArray: TypedArray) {
        // With no orientation attribute the default is horizontal; inflating with this view as
        // root attaches the layout's children here, which is why findViewById below finds them.
        when (inhAttrsArray.getInteger(ATTRS.indexOf(android.R.attr.orientation), LinearLayout.HORIZONTAL)) {
            LinearLayout.HORIZONTAL -> {
                View.inflate(context, R.layout.layout_tip_horizontal, this)
                findViewById<TextView>(R.id.indexTxt).text = attrsArray.getText(R.styleable.TipView_tipIndex)
            }
            LinearLayout.VERTICAL -> {
                View.inflate(context, R.layout.layout_tip_vertical, this)
                findViewById<ImageView>(R.id.iconImg).setImageDrawable(attrsArray.getDrawable(R.styleable.TipView_tipIcon))
            }
        }
        findViewById<TextView>(R.id.tipTxt).text = attrsArray.getText(R.styleable.TipView_tipText)
    }

    companion object {
        private val ATTRS = intArrayOf(android.R.attr.orientation)
    }
}
