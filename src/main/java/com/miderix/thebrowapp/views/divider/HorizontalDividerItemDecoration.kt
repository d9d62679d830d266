/*
 * Gives FlexibleDividerDecoration its horizontal geometry: every item that is not last gets size
 * pixels of space below it, and the bar is painted inside that gap.
 */
package com.miderix.thebrowapp.views.divider

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Horizontal bars below the items of a vertical list.
 */
class HorizontalDividerItemDecoration(builder: Builder) : FlexibleDividerDecoration(builder) {

    override val verticalBar = false

    override fun setOffsets(outRect: Rect) = outRect.set(0, 0, 0, size)

    override fun getBounds(child: View, params: RecyclerView.LayoutParams): Rect {
        // Bottom margin and translationY keep the bar under the item as it moves. For example,
        // bottom 100, margin 8 and size 2 paint rows 108 to 110.
        val top = child.bottom + params.bottomMargin + child.translationY.toInt()
        return Rect(child.left, top, child.right, top + size)
    }

    class Builder(context: Context?) : FlexibleDividerDecoration.Builder<HorizontalDividerItemDecoration>(context) {
        override fun build() = HorizontalDividerItemDecoration(this)
    }
}
