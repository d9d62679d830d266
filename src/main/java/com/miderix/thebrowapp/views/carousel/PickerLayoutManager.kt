/*
 * Lays out a horizontal list like a picker wheel, with a snap helper settling each scroll on an
 * item. When scrolling goes idle, the child whose center lies nearest the list's center is
 * reported through callback, with optional haptic feedback. While the user scrolls and shouldScale
 * is set, scrollHorizontallyBy rescales and fades each child's icon by its distance from the
 * middle. It also reports progress toward any item flagged customAction. smoothScrollToPosition
 * uses a scroller that brings the target to the center rather than to an edge.
 */
package com.miderix.thebrowapp.views.carousel

import android.content.Context
import android.util.DisplayMetrics
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.data.PickerItem
import com.miderix.thebrowapp.views.CustomLinearSnapHelper
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class PickerLayoutManager(
    context: Context,
    val shouldScale: Boolean = false,
    val scrollToItemListener: ScrollToItemListener? = null
) : LinearLayoutManager(context) {

    private lateinit var recyclerView: RecyclerView
    /**
     * mid and nextElementDist start at -1 as not yet measured; the first scaling pass fills them,
     * and they are kept after that.
     */
    private var mid: Float
    private var nextElementDist: Float
    var hasHaptic = false
    var callback: OnItemSelectedListener? = null
    // One helper for the manager's life: attaching it again to the same list is a no-op.
    private val snapHelper = CustomLinearSnapHelper()

    init {
        orientation = HORIZONTAL
        mid = -1f
        nextElementDist = -1f
    }

    override fun onAttachedToWindow(view: RecyclerView?) {
        super.onAttachedToWindow(view)
        // recyclerView is lateinit and set only here, so onScrollStateChanged must not run before
        // the manager is attached.
        recyclerView = view!!
        snapHelper.also {
            it.attachToRecyclerView(recyclerView)
        }
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            val recyclerCenterX = getRecyclerViewCenterX()
            var index = -1
            // Starting at the list width means any child whose center is on screen beats it; with
            // no children, index stays -1 and callback receives that. The strict < keeps the first
            // of two equally close children.
            var min = recyclerView.width

            for (i in 0 until recyclerView.childCount) {
                val child = recyclerView.getChildAt(i)
                val childX = getDecoratedLeft(child) + (getDecoratedRight(child) - getDecoratedLeft(child)) / 2
                val deviationFromCenter = abs(childX - recyclerCenterX)
                if (deviationFromCenter < min) {
                    // This is the item's position in the adapter as of the last layout, not its
                    // index among the visible children.
                    index = recyclerView.getChildLayoutPosition(child)
                    min = deviationFromCenter
                }
            }

            if (hasHaptic)
                recyclerView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)

            callback?.onItemSelected(index)
        }
    }

    interface OnItemSelectedListener {
        fun onItemSelected(layoutPosition: Int)
    }

    interface ScrollToItemListener {
        fun onScrollToLastElement(ratio: Float)
    }

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
        startSmoothScroll(
            CenterSmoothScroller(recyclerView.context).apply {
                targetPosition = position
            }
        )
    }


    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        return if (orientation == HORIZONTAL) {
            super.scrollHorizontallyBy(dx, recycler, state).also {
                // Scaling runs after super has moved the children, so it measures their new
                // positions.
                scaleDownView()
            }
        } else 0
    }

    private class CenterSmoothScroller(context: Context) :
        LinearSmoothScroller(context) {

        /**
         * Slower than the default: 55 ms per inch, which at 440 dpi is 55 / 440 = 0.125 ms per
         * pixel.
         */
        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics?): Float =
            displayMetrics?.let { MILLIS_PER_INCH / it.densityDpi } ?: super.calculateSpeedPerPixel(displayMetrics)

        /**
         * Returns the shift that puts the view's center on the box's center; for example, a box of
         * 0..1000 and a view at 700..900 give 500 - 800 = -300.
         */
        override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int) =
            boxStart + (boxEnd - boxStart) / 2 - (viewStart + (viewEnd - viewStart) / 2)

        companion object {
            const val MILLIS_PER_INCH = 55f
        }
    }

    private fun scaleDownView() {
        if (shouldScale) {
            if (mid < 0) mid = width / 2f

            if (nextElementDist < 0) nextElementDist = if (getChildAt(0) != null) getChildAt(0)!!.width.toFloat() else -1f

            for (i in 0 until childCount) {
                getChildAt(i)?.also { child ->
                    val childMid = (getDecoratedLeft(child) + getDecoratedRight(child)) / 2f
                    val distFromCenter = abs(mid - childMid)

                    // Distance is taken as a fraction of width and square-rooted, so scale falls
                    // fast near the center: at 1% of the width, sqrt gives 0.1 and scale is 1.29 -
                    // 0.07 = 1.22, and past about 17% it hits the 1.0 floor. Alpha reaches its 0.8
                    // floor from 25% on.
                    val scale = max(
                        SELECTED_SCALE - SCALE_RATIO * sqrt((distFromCenter / width).toDouble()).toFloat(),
                        DEFAULT_SCALE
                    )
                    val alpha = max(
                        SELECTED_ALPHA - ALPHA_RATIO * sqrt((distFromCenter / width).toDouble()).toFloat(),
                        DEFAULT_ALPHA
                    )
                    setView(child, scale, alpha)

                    if ((child.tag as PickerItem).customAction)
                        // The ratio is distance over the first child's width, capped at 1; for
                        // example, 50 px off center with 200 px items gives 0.25.
                        scrollToItemListener?.onScrollToLastElement(min(distFromCenter / nextElementDist, 1f))
                }
            }
        }
    }

    private fun getRecyclerViewCenterX(): Int =
        (recyclerView.right - recyclerView.left) / 2

    fun updateScaleOn(pos: Int) {
        // pos is an index among the current children, not an adapter position.
        getChildAt(pos)?.also { view ->
            setView(view, SELECTED_SCALE, SELECTED_ALPHA)
        }
    }

    private fun setView(childView: View?, scale: Float, alpha: Float) {
        childView?.also { view ->
            view.findViewById<View>(R.id.icon).also { icon ->
                icon.scaleX = scale
                icon.scaleY = scale
                icon.alpha = alpha
            }
        }
    }

    companion object {
        private const val SCALE_RATIO = 0.7f
        private const val SELECTED_SCALE = 1.29f
        private const val DEFAULT_SCALE = 1.0f
        private const val ALPHA_RATIO = 0.4f
        private const val SELECTED_ALPHA = 1f
        private const val DEFAULT_ALPHA = 0.8f
    }
}
