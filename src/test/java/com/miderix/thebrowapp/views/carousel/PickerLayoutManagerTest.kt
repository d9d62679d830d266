/*
 * Robolectric test that a RecyclerView using PickerLayoutManager still has its snap helper's fling
 * listener after being removed from the window and added back.
 */
package com.miderix.thebrowapp.views.carousel

import android.app.Activity
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.miderix.thebrowapp.AppTestBase
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PickerLayoutManagerTest : AppTestBase() {

    /** A carousel taken off the window and put back keeps its one snap helper. */
    @Test
    fun listAttachedAgainStillSnaps() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content)
        val list = RecyclerView(activity).apply { layoutManager = PickerLayoutManager(activity) }
        root.addView(list)
        root.removeView(list)
        // The list is detached and attached again, so the snap helper must survive both steps for
        // the fling listener to be set.
        root.addView(list)
        assertNotNull(list.onFlingListener)
    }
}
