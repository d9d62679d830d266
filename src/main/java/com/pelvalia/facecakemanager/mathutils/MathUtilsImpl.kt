package com.pelvalia.facecakemanager.mathutils

import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Float4

/**
 * Column-major 4x4 matrices computed as translation * rotation * scale.
 */
class MathUtilsImpl : MathUtils {

    /** rotation is a quaternion in glTF order (x, y, z, w); it is normalized first. */
    override fun buildMatrixFromSRT(scale: Float3, rotation: Float4, translation: Float3): FloatArray {
        val length = Math.sqrt((rotation.x * rotation.x + rotation.y * rotation.y + rotation.z * rotation.z + rotation.w * rotation.w).toDouble()).toFloat()
        val n = if (length > 0f) 1f / length else 0f
        val x = rotation.x * n
        val y = rotation.y * n
        val z = rotation.z * n
        val w = if (length > 0f) rotation.w * n else 1f
        return compose(scale, floatArrayOf(
            1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w),
            2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w),
            2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y)
        ), translation)
    }

    /** rotation holds (yaw, pitch, roll) in degrees, applied as yaw(Y) * pitch(X) * roll(Z). */
    override fun buildMatrixFromSRT(scale: Float3, rotation: Float3, translation: Float3): FloatArray {
        val (cy, sy) = cosSin(rotation.x)
        val (cp, sp) = cosSin(rotation.y)
        val (cr, sr) = cosSin(rotation.z)
        return compose(scale, floatArrayOf(
            cy * cr + sy * sp * sr, cp * sr, -sy * cr + cy * sp * sr,
            -cy * sr + sy * sp * cr, cp * cr, sy * sr + cy * sp * cr,
            sy * cp, -sp, cy * cp
        ), translation)
    }

    override fun identity(): FloatArray = floatArrayOf(
        1f, 0f, 0f, 0f,
        0f, 1f, 0f, 0f,
        0f, 0f, 1f, 0f,
        0f, 0f, 0f, 1f
    )

    private fun cosSin(degrees: Float): Pair<Float, Float> {
        val radians = Math.toRadians(degrees.toDouble())
        return Pair(Math.cos(radians).toFloat(), Math.sin(radians).toFloat())
    }

    // r holds the rotation's three columns; each is scaled by the matching scale component.
    private fun compose(scale: Float3, r: FloatArray, translation: Float3) = floatArrayOf(
        r[0] * scale.x, r[1] * scale.x, r[2] * scale.x, 0f,
        r[3] * scale.y, r[4] * scale.y, r[5] * scale.y, 0f,
        r[6] * scale.z, r[7] * scale.z, r[8] * scale.z, 0f,
        translation.x, translation.y, translation.z, 1f
    )
}
