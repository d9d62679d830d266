package com.miderix.thebrowapp.common.helpers

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** The colour math the shade match rests on: sRGB to CIELAB (D65) and the CIEDE2000 difference. */
class ColorHelperTest {
    @Test
    fun rgbToLab() {
        assertArrayEquals(doubleArrayOf(100.0, 0.0, 0.0), RGB2LAB(255.0, 255.0, 255.0), 1e-3)
        assertArrayEquals(doubleArrayOf(0.0, 0.0, 0.0), RGB2LAB(doubleArrayOf(0.0, 0.0, 0.0)), 1e-9)
        assertArrayEquals(doubleArrayOf(53.2408, 80.0925, 67.2032), RGB2LAB(255.0, 0.0, 0.0), 1e-3)
        // Dark enough for the linear parts of both sRGB and L* (L* = 903.3 Y)
        assertArrayEquals(doubleArrayOf(2.7417, 0.0, 0.0), RGB2LAB(10.0, 10.0, 10.0), 1e-3)
    }

    @Test
    fun ciede2000MatchesTheReferencePairs() {
        fun de(l1: Double, a1: Double, b1: Double, l2: Double, a2: Double, b2: Double) =
            ciede2000(doubleArrayOf(l1, a1, b1), doubleArrayOf(l2, a2, b2))
        assertEquals(2.0425, de(50.0, 2.6772, -79.7751, 50.0, 0.0, -82.7485), 1e-4)
        // One side without chroma, both ways round
        assertEquals(2.3669, de(50.0, 0.0, 0.0, 50.0, -1.0, 2.0), 1e-4)
        assertEquals(2.3669, de(50.0, -1.0, 2.0, 50.0, 0.0, 0.0), 1e-4)
        // Hues about 180° apart: the mean hue wraps one way or the other
        assertEquals(7.1792, de(50.0, 2.49, -0.001, 50.0, -2.49, 0.0009), 1e-4)
        assertEquals(7.2195, de(50.0, 2.49, -0.001, 50.0, -2.49, 0.0011), 1e-4)
        assertEquals(27.1492, de(50.0, 2.5, 0.0, 73.0, 25.0, -18.0), 1e-4)
        assertEquals(1.2644, de(60.2574, -34.0099, 36.2677, 60.4626, -34.1751, 39.4387), 1e-4)
        assertEquals(0.0, de(40.0, 10.0, -5.0, 40.0, 10.0, -5.0), 1e-9)
    }
}
