/*
 * Gives FlexibleDividerDecoration its vertical geometry: every item that is not last gets size
 * pixels of space on its right, and the bar is painted inside that gap.
 */
package com.miderix.thebrowapp.views.divider

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Vertical bars after the items of a horizontal list (or the columns of a grid).
 */
class VerticalDividerItemDecoration(builder: Builder) : FlexibleDividerDecoration(builder) {

    override val verticalBar = true

    override fun setOffsets(outRect: Rect) = outRect.set(0, 0, size, 0)

    override fun getBounds(child: View, params: RecyclerView.LayoutParams): Rect {
        // Right margin and translationX keep the bar beside the item as it moves. For example,
        // right 200, margin 4 and size 3 paint columns 204 to 207.
        val left = child.right + params.rightMargin + child.translationX.toInt()
        return Rect(left, child.top, left + size, child.bottom)
    }

    class Builder(context: Context?) : FlexibleDividerDecoration.Builder<VerticalDividerItemDecoration>(context) {
        override fun build() = VerticalDividerItemDecoration(this)
    }
}
