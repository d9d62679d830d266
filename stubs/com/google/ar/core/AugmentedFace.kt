// Stand-in for ARCore's AugmentedFace: the face read from the camera input (mesh.txt, pose.txt).
package com.google.ar.core

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class AugmentedFace internal constructor(private val pose: Pose, private val mesh: FloatArray) {
    // Each region sits on one vertex of the 468-vertex mesh, above the brow on that side.
    enum class RegionType(internal val vertex: Int) { FOREHEAD_LEFT(333), FOREHEAD_RIGHT(104) }

    var trackingState: TrackingState = TrackingState.TRACKING
        internal set

    val centerPose: Pose
        get() = pose

    // 468 vertices x 3 floats, face-local.
    val meshVertices: FloatBuffer
        get() = ByteBuffer.allocateDirect(mesh.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
            .put(mesh).also { it.rewind() }

    // The region's position in world space, turned like the face.
    fun getRegionPose(regionType: RegionType): Pose {
        val i = regionType.vertex * 3
        return pose.compose(Pose.makeTranslation(mesh.copyOfRange(i, i + 3)))
    }
}
