package com.pelvalia.facecakemanager.mathutils

import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Float4
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import kotlin.math.sqrt

/** SRT matrices (column-major, translation * rotation * scale) against matrices worked out by hand. */
class MathUtilsImplTest {
    private val math = MathUtilsImpl()
    private val scale = Float3(1f, 2f, 3f)
    private val move = Float3(4f, 5f, 6f)

    // Columns: the rotated x, y, z axes times their scale, then the translation.
    private fun srt(x: List<Float>, y: List<Float>, z: List<Float>) =
        (x + 0f + y.map { it * 2 } + 0f + z.map { it * 3 } + 0f + listOf(4f, 5f, 6f, 1f)).toFloatArray()

    @Test
    fun quaternionRotation() {
        val h = sqrt(0.5f)
        // 90 degrees about z: x goes to y, y to -x.
        val quarterTurnZ = srt(listOf(0f, 1f, 0f), listOf(-1f, 0f, 0f), listOf(0f, 0f, 1f))
        assertArrayEquals(quarterTurnZ, math.buildMatrixFromSRT(scale, Float4(0f, 0f, h, h), move), 1e-6f)
        // Not normalized: the same turn.
        assertArrayEquals(quarterTurnZ, math.buildMatrixFromSRT(scale, Float4(0f, 0f, 3f, 3f), move), 1e-6f)
        // A zero quaternion turns nothing.
        val still = srt(listOf(1f, 0f, 0f), listOf(0f, 1f, 0f), listOf(0f, 0f, 1f))
        assertArrayEquals(still, math.buildMatrixFromSRT(scale, Float4(0f, 0f, 0f, 0f), move), 0f)
        assertArrayEquals(floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f), math.identity(), 0f)
    }

    @Test
    fun eulerAnglesAreYawPitchRollInDegrees() {
        // Yaw 90 about y: x goes to -z, z to x.
        assertArrayEquals(srt(listOf(0f, 0f, -1f), listOf(0f, 1f, 0f), listOf(1f, 0f, 0f)), math.buildMatrixFromSRT(scale, Float3(90f, 0f, 0f), move), 1e-6f)
        // Pitch 90 about x: y goes to z, z to -y.
        assertArrayEquals(srt(listOf(1f, 0f, 0f), listOf(0f, 0f, 1f), listOf(0f, -1f, 0f)), math.buildMatrixFromSRT(scale, Float3(0f, 90f, 0f), move), 1e-6f)
        // Roll 90 about z: x goes to y.
        assertArrayEquals(srt(listOf(0f, 1f, 0f), listOf(-1f, 0f, 0f), listOf(0f, 0f, 1f)), math.buildMatrixFromSRT(scale, Float3(0f, 0f, 90f), move), 1e-6f)
        // Yaw after pitch: y goes to z by the pitch, then to x by the yaw.
        assertArrayEquals(srt(listOf(0f, 0f, -1f), listOf(1f, 0f, 0f), listOf(0f, -1f, 0f)), math.buildMatrixFromSRT(scale, Float3(90f, 90f, 0f), move), 1e-6f)
    }
}
