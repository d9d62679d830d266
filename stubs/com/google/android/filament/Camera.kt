// Stand-in for Filament's Camera: keeps the exposure, projection and model matrix set on it.
package com.google.android.filament

class Camera {
    enum class Fov { VERTICAL, HORIZONTAL }

    val modelMatrix = FloatArray(16).also { for (i in 0..3) it[i * 5] = 1f }
    val projection = DoubleArray(16)
    var exposure = floatArrayOf(16f, 1f / 125f, 100f)
        private set

    fun setExposure(aperture: Float, shutterSpeed: Float, sensitivity: Float) {
        exposure = floatArrayOf(aperture, shutterSpeed, sensitivity)
    }

    // Perspective projection, column-major, as Filament builds it from a field of view in degrees.
    fun setProjection(fovInDegrees: Double, aspect: Double, near: Double, far: Double, direction: Fov) {
        val t = Math.tan(Math.toRadians(fovInDegrees) / 2.0)
        val h = if (direction == Fov.VERTICAL) near * t else near * t / aspect
        val w = if (direction == Fov.VERTICAL) h * aspect else near * t
        projection.fill(0.0)
        projection[0] = near / w
        projection[5] = near / h
        projection[10] = -(far + near) / (far - near)
        projection[11] = -1.0
        projection[14] = -2.0 * far * near / (far - near)
    }

    fun setModelMatrix(matrix: FloatArray) = matrix.copyInto(modelMatrix, 0, 0, 16)
}
