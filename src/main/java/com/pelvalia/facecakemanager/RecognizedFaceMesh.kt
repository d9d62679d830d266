/*
 * Holds one frame's face mesh result as four primitive arrays. equals and hashCode are overridden
 * so that instances compare by array contents instead of array identity, which the generated data
 * class members would use.
 */
package com.pelvalia.facecakemanager

/**
 * Face mesh recognized by ML: head pose, mesh geometry (vertices and indices)
 * and 2D landmarks.
 */
data class RecognizedFaceMesh(
    val poseArray: FloatArray,
    val vertexBuffer: FloatArray,
    val indexBuffer: IntArray,
    val landmarks2D: FloatArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RecognizedFaceMesh

        if (!poseArray.contentEquals(other.poseArray)) return false
        if (!vertexBuffer.contentEquals(other.vertexBuffer)) return false
        if (!indexBuffer.contentEquals(other.indexBuffer)) return false
        if (!landmarks2D.contentEquals(other.landmarks2D)) return false

        return true
    }

    /**
     * Folds each array's content hash in with the usual multiply-by-31 scheme, in the same order
     * equals checks them, so equal instances always hash equally.
     */
    override fun hashCode(): Int {
        var result = poseArray.contentHashCode()
        result = 31 * result + vertexBuffer.contentHashCode()
        result = 31 * result + indexBuffer.contentHashCode()
        result = 31 * result + landmarks2D.contentHashCode()
        return result
    }
}
