package com.miderix.thebrowapp.ui.nickel_tour

import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.ui.PlayerView
import com.miderix.thebrowapp.AppTestBase
import com.miderix.thebrowapp.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NickelTourVideoFragmentTest : AppTestBase() {

    /** The tour's first page plays its raw video (1 s) in ExoPlayer; its end moves the tour on to page 2. */
    @Test
    fun tourVideoPlaysToItsEndThenNextPage() {
        val tour = Robolectric.buildActivity(NickelTourActivity::class.java).setup().get()
        val pager = tour.findViewById<ViewPager>(R.id.viewPager)
        val player = { tour.findViewById<PlayerView>(R.id.playerView).player }
        var duration = -1L
        // ExoPlayer reads the file on its own thread: let real and looper time pass together.
        repeat(200) {
            if (pager.currentItem == 1) return@repeat
            player()?.let { if (it.duration > 0) duration = it.duration }
            Thread.sleep(20)
            idle()
        }
        assertEquals(1000L, duration)
        assertEquals(1, pager.currentItem)
    }
}
