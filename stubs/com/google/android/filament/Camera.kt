// Stand-in for Filament's Camera: keeps the model matrix set on it.
package com.google.android.filament

class Camera {
    enum class Fov { VERTICAL }

    val modelMatrix = FloatArray(16).also { for (i in 0..3) it[i * 5] = 1f }

    fun setExposure(aperture: Float, shutterSpeed: Float, sensitivity: Float) {}

    fun setProjection(fovInDegrees: Double, aspect: Double, near: Double, far: Double, direction: Fov) {}

    fun setModelMatrix(matrix: FloatArray) = matrix.copyInto(modelMatrix, 0, 0, 16)
}
