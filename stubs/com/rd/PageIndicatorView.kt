// Stand-in for the PageIndicatorView library's view: a row of dots with the selected page filled,
// bound to the pager its piv_viewPager attribute names (count from the adapter, selection from the page).
package com.rd

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.miderix.thebrowapp.R

class PageIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var count = 0
        set(value) { field = value; invalidate() }

    var selection = 0
        set(value) { field = value; invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Only piv_viewPager is read, so the library's other piv_ attributes, such as dot colors and
     * radius, have no effect here.
     */
    private val viewPagerId = context.obtainStyledAttributes(attrs, R.styleable.PageIndicatorView).run {
        getResourceId(R.styleable.PageIndicatorView_piv_viewPager, NO_ID).also { recycle() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (parent as? View)?.findViewById<ViewPager>(viewPagerId)?.run {
            count = adapter?.count ?: 0
            selection = currentItem
            addOnAdapterChangeListener { _, _, newAdapter -> count = newAdapter?.count ?: 0 }
            addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) { selection = position }
            })
        }
    }

    override fun onDraw(canvas: Canvas) {
        val radius = height / 2f
        for (i in 0 until maxOf(count, selection + 1)) {
            paint.color = if (i == selection) Color.DKGRAY else Color.LTGRAY
            canvas.drawCircle(radius + i * radius * 3, radius, radius, paint)
        }
    }
}
