/*
 * Holds occluder flags and a matrix; equality compares the array by reference.
 */
package com.pelvalia.facecakemanager.models

data class OccluderSettings(
    val useOccluder: Boolean,
    val isOccluderVisible: Boolean,
    val matrix: FloatArray
)
