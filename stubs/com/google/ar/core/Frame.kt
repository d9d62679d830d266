// Stand-in for ARCore's Frame: one camera frame of the stand-in session.
package com.google.ar.core

import java.nio.FloatBuffer

class Frame internal constructor(
    val camera: Camera,
    val lightEstimate: LightEstimate,
    private val imageAspect: Float,
    private val viewAspect: Float,
    private val displayGeometryChanged: Boolean
) {
    fun hasDisplayGeometryChanged(): Boolean = displayGeometryChanged

    // Display UVs (u, v pairs) to camera image UVs: the centre crop of the photo that fills the viewport.
    fun transformDisplayUvCoords(uvCoords: FloatBuffer, outUvCoords: FloatBuffer) {
        val sx = minOf(1f, viewAspect / imageAspect)
        val sy = minOf(1f, imageAspect / viewAspect)
        val n = uvCoords.limit()
        for (i in 0 until n step 2) {
            outUvCoords.put(i, 0.5f + (uvCoords.get(i) - 0.5f) * sx)
            outUvCoords.put(i + 1, 0.5f + (uvCoords.get(i + 1) - 0.5f) * sy)
        }
    }
}
