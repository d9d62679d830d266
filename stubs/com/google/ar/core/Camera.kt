// Stand-in for ARCore's Camera: tracking state and the view/projection matrices (camera.txt, or computed).
package com.google.ar.core

import kotlin.math.tan

class Camera internal constructor(
    val trackingState: TrackingState,
    private val imageAspect: Float,
    private val viewAspect: Float,
    private val matrices: FloatArray?
) {
    // Identity without camera.txt: world space is camera space.
    fun getViewMatrix(viewMatrix: FloatArray, offset: Int) {
        if (matrices != null) {
            matrices.copyInto(viewMatrix, offset, 0, 16)
        } else {
            FloatArray(16).also { for (i in 0..3) it[i * 5] = 1f }.copyInto(viewMatrix, offset)
        }
    }

    // Without camera.txt: the photo spans FOV_Y_DEGREES vertically; the viewport shows its centre crop.
    fun getProjectionMatrix(dest: FloatArray, offset: Int, near: Float, far: Float) {
        if (matrices != null) {
            matrices.copyInto(dest, offset, 16, 32)
            return
        }
        val f = 1f / (tan(Math.toRadians(FOV_Y_DEGREES / 2.0)).toFloat() * minOf(1f, imageAspect / viewAspect))
        val m = FloatArray(16)
        m[0] = f / viewAspect
        m[5] = f
        m[10] = (far + near) / (near - far)
        m[11] = -1f
        m[14] = 2f * far * near / (near - far)
        m.copyInto(dest, offset)
    }

    internal companion object {
        const val FOV_Y_DEGREES = 60.0
    }
}
