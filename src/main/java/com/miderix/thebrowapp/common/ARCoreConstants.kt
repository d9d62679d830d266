/*
 * Named numeric constants, inlined at compile time wherever they are referenced.
 */
package com.miderix.thebrowapp.common

object ARCoreConstants {
    const val MATRIX_SIZE = 16
    const val PROJECTION_MATRIX_OFFSET = 0
    const val NEAR = 0.1f
    const val FAR = 100f
    const val ZERO = 0
    const val COLOR_SIZE = 4
    const val SCALE_FACTOR = 1f
}
