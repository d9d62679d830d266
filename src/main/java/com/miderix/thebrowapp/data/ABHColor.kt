/*
 * Maps colour-name keys to red, green and blue channel values, held in one shared, mutable
 * ArrayMap singleton.
 */
package com.miderix.thebrowapp.data

import androidx.collection.ArrayMap
import androidx.collection.arrayMapOf

// LUT of RGB values per color name
object ABHColor {
    /**
     * Each DoubleArray holds exactly three channels, in red, green, blue order, written as doubles
     * on a 0–255 scale, for example "taupe" is 139, 128, 120. The arrays are mutable, so a write
     * through any caller changes the shared entry.
     */
    val colors: ArrayMap<String, DoubleArray> = arrayMapOf(
        Pair("blonde", doubleArrayOf(189.0, 169.0, 152.0)),
        Pair("taupe", doubleArrayOf(139.0, 128.0, 120.0)),
        Pair("strawburn", doubleArrayOf(169.0, 123.0, 90.0)),
        Pair("soft_brown", doubleArrayOf(120.0, 103.0, 93.0)),
        Pair("medium_brown", doubleArrayOf(87.0, 81.0, 80.0)),
        Pair("caramel", doubleArrayOf(103.0, 91.0, 84.0)),
        Pair("auburn", doubleArrayOf(129.0, 99.0, 89.0)),
        Pair("chocolate", doubleArrayOf(102.0, 78.0, 70.0)),
        Pair("dark_brown", doubleArrayOf(66.0, 48.0, 45.0)),
        Pair("ebony", doubleArrayOf(66.0, 50.0, 58.0)),
        Pair("granite", doubleArrayOf(44.0, 44.0, 51.0)),
        Pair("ash_brown", doubleArrayOf(96.0, 76.0, 77.0)),
    )
}
