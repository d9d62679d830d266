/*
 * Chooses and aligns the snap target by its distance to the padded start edge: findSnapView picks
 * the attached child whose decorated start is nearest that edge, and calculateDistanceToFinalSnap
 * returns the scroll that brings that start onto it, on each axis the layout manager can scroll.
 */
package com.miderix.thebrowapp.views

import android.view.View
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * Snaps the item nearest the list's start edge (after padding) to that edge, instead of centring it.
 */
class CustomLinearSnapHelper : LinearSnapHelper() {

    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        val out = IntArray(2)
        // The distance is positive when the item starts past the edge, so scrolling by it moves
        // the item back. For example, a start of 130 with 16 of padding gives 114.
        if (layoutManager.canScrollHorizontally()) out[0] = distanceToStart(targetView, OrientationHelper.createHorizontalHelper(layoutManager))
        if (layoutManager.canScrollVertically()) out[1] = distanceToStart(targetView, OrientationHelper.createVerticalHelper(layoutManager))
        return out
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        // Horizontal wins when both axes scroll. With no attached children, minByOrNull yields
        // null, so nothing snaps.
        val helper = if (layoutManager.canScrollHorizontally()) OrientationHelper.createHorizontalHelper(layoutManager)
        else OrientationHelper.createVerticalHelper(layoutManager)
        return (0 until layoutManager.childCount).mapNotNull { layoutManager.getChildAt(it) }
            .minByOrNull { abs(distanceToStart(it, helper)) }
    }

    private fun distanceToStart(view: View, helper: OrientationHelper): Int =
        helper.getDecoratedStart(view) - helper.startAfterPadding
}
