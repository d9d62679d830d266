/*
 * Checks how BitmapStitcherImpl joins equal-sized view bitmaps into one snapshot. A single bitmap
 * comes back as the same object, two are placed side by side, and three or four fill a 2x2 grid.
 * No bitmaps, more than four, or bitmaps of different sizes give null.
 */
package com.pelvalia.facecakemanager.snapshot

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import com.miderix.thebrowapp.AppTestBase
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The snapshot stitcher: one view as is, two side by side, three or four in a 2x2 grid, anything else refused. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BitmapStitcherImplTest : AppTestBase() {
    /**
     * Each view is a solid colour, 10 wide and 20 high by default, so a pixel's colour shows which
     * tile landed where.
     */
    private fun views(vararg colors: Int, width: Int = 10) = colors.map { Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(it) } }

    @Test
    fun tilesOneToFourViews() {
        val stitcher = BitmapStitcherImpl()
        val one = views(Color.RED)
        assertSame(one[0], stitcher.stitch(one))

        val two = views(Color.RED, Color.BLUE)
        val pair = stitcher.stitch(two)!!
        // Two 10x20 views give 20x20: (5,10) falls in the left tile and (15,10) in the right.
        assertEquals(Pair(20, 20), Pair(pair.width, pair.height))
        assertEquals(listOf(Color.RED, Color.BLUE), listOf(pair.getPixel(5, 10), pair.getPixel(15, 10)))
        // The stitcher recycles its inputs after a merge, so callers must not draw them again.
        assertTrue(two.all { it.isRecycled })

        val grid = stitcher.stitch(views(Color.RED, Color.GREEN, Color.BLUE))!!
        // Three views give a 20x40 grid filled row by row, and the empty fourth cell stays
        // transparent.
        assertEquals(Pair(20, 40), Pair(grid.width, grid.height))
        assertEquals(listOf(Color.RED, Color.GREEN, Color.BLUE, Color.TRANSPARENT),
            listOf(grid.getPixel(5, 10), grid.getPixel(15, 10), grid.getPixel(5, 30), grid.getPixel(15, 30)))
        assertEquals(Color.YELLOW, stitcher.stitch(views(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW))!!.getPixel(15, 30))
    }

    @Test
    fun refusesNoViewsTooManyOrMixedSizes() {
        val stitcher = BitmapStitcherImpl()
        assertNull(stitcher.stitch(emptyList()))
        assertNull(stitcher.stitch(views(1, 2, 3, 4, 5)))
        // Widths of 10 and 11 differ, so the stitcher gives null.
        assertNull(stitcher.stitch(views(Color.RED) + views(Color.BLUE, width = 11)))
    }
}
