package com.miderix.thebrowapp.views.divider

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.DimenRes
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A divider of one colour and size after every item; the last one (last row or column in a grid)
 * is left out unless showLastDivider was set.
 */
abstract class FlexibleDividerDecoration(builder: Builder<*>) : RecyclerView.ItemDecoration() {

    protected val size = builder.size
    private val showLastDivider = builder.showLastDivider
    private val paint = Paint().apply { color = builder.color }

    /** True when the divider is a vertical bar, i.e. it separates columns. */
    protected abstract val verticalBar: Boolean

    protected abstract fun setOffsets(outRect: Rect)

    protected abstract fun getBounds(child: View, params: RecyclerView.LayoutParams): Rect

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (isLast(parent, view)) outRect.set(0, 0, 0, 0) else setOffsets(outRect)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (!isLast(parent, child)) c.drawRect(getBounds(child, child.layoutParams as RecyclerView.LayoutParams), paint)
        }
    }

    private fun isLast(parent: RecyclerView, child: View): Boolean {
        val position = parent.getChildAdapterPosition(child)
        if (showLastDivider || position == RecyclerView.NO_POSITION) return false
        val count = parent.adapter?.itemCount ?: 0
        val layoutManager = parent.layoutManager
        if (layoutManager is GridLayoutManager) {
            val lookup = layoutManager.spanSizeLookup
            val spans = layoutManager.spanCount
            // Across spans (a row of a vertical grid) the last is the last span; otherwise the last group.
            return if (verticalBar == (layoutManager.orientation == RecyclerView.VERTICAL))
                lookup.getSpanIndex(position, spans) + lookup.getSpanSize(position) == spans
            else lookup.getSpanGroupIndex(position, spans) == lookup.getSpanGroupIndex(count - 1, spans)
        }
        return position == count - 1
    }

    abstract class Builder<T : FlexibleDividerDecoration>(private val context: Context?) {
        internal var color = 0
        internal var size = 0
        internal var showLastDivider = false

        fun color(@ColorInt color: Int) = apply { this.color = color }

        fun size(size: Int) = apply { this.size = size }

        fun sizeResId(@DimenRes sizeId: Int) = apply { size = context?.resources?.getDimensionPixelSize(sizeId) ?: 0 }

        fun showLastDivider() = apply { showLastDivider = true }

        abstract fun build(): T
    }
}
