// Stand-in for MediaPipe's face geometry protos: the face mesh (5 floats per vertex: x, y, z, u, v, and
// triangle indices) and its pose as a packed column-major 4x4 matrix.
package com.google.mediapipe.modules.facegeometry

import com.google.mediapipe.framework.Parser

class FaceGeometryProto private constructor() {
    class MatrixData(private val packedData: FloatArray) {
        fun getPackedData(index: Int) = packedData[index]
    }

    class Mesh3d(private val vertexBuffer: FloatArray, private val indexBuffer: IntArray) {
        val vertexBufferCount: Int
            get() = vertexBuffer.size
        val indexBufferCount: Int
            get() = indexBuffer.size

        fun getVertexBuffer(index: Int) = vertexBuffer[index]
        fun getIndexBuffer(index: Int) = indexBuffer[index]
    }

    class FaceGeometry(val mesh: Mesh3d, val poseTransformMatrix: MatrixData) {
        companion object {
            @JvmStatic
            fun parser() = Parser(FaceGeometry::class.java)
        }
    }
}
