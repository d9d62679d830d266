// Stand-in for Filament's SurfaceOrientation: computes per-vertex tangent frames (as quaternions) from
// normals, tangents or, lacking those, from positions, uvs and triangles.
package com.google.android.filament

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import kotlin.math.sqrt

/**
 * Builds the frames in Kotlin at build(), and every quaternion is stored with w >= 0, so no frame
 * records a mirrored bitangent; Filament packs that reflection into the sign of w.
 */
class SurfaceOrientation private constructor(private val quats: FloatArray) {
    class Builder {
        private var vertexCount = 0
        private var triangleCount = 0
        private var positions: FloatArray? = null
        private var normals: FloatArray? = null
        private var tangents: FloatArray? = null
        private var uvs: FloatArray? = null
        private var triangles: IntArray? = null

        fun vertexCount(count: Int) = apply { vertexCount = count }
        fun triangleCount(count: Int) = apply { triangleCount = count }
        fun positions(buffer: Buffer) = apply { positions = floats(buffer, vertexCount * 3) }
        fun normals(buffer: Buffer) = apply { normals = floats(buffer, vertexCount * 3) }
        fun tangents(buffer: Buffer) = apply { tangents = floats(buffer, vertexCount * 4) }
        fun uvs(buffer: Buffer) = apply { uvs = floats(buffer, vertexCount * 2) }
        fun triangles_uint16(buffer: Buffer) = apply {
            val b = bytes(buffer)
            triangles = IntArray(triangleCount * 3) { b.getShort(b.position() + it * 2).toInt() and 0xffff }
        }
        fun triangles_uint32(buffer: Buffer) = apply {
            val b = bytes(buffer)
            triangles = IntArray(triangleCount * 3) { b.getInt(b.position() + it * 4) }
        }

        fun build(): SurfaceOrientation {
            val n = normals ?: faceNormals()
            val t = FloatArray(vertexCount * 3)
            // Only xyz of each given tangent is copied; its w handedness, which Filament uses to
            // orient the bitangent, is dropped, and the bitangent is always n × t.
            tangents?.let { for (v in 0 until vertexCount) for (c in 0..2) t[v * 3 + c] = it[v * 4 + c] } ?: uvTangents(t)
            val quats = FloatArray(vertexCount * 4)
            for (v in 0 until vertexCount) frame(n, t, v, quats)
            return SurfaceOrientation(quats)
        }

        private fun faceNormals(): FloatArray {
            val n = FloatArray(vertexCount * 3)
            val p = positions ?: return n
            eachTriangle { a, b, c ->
                val e1 = sub(p, b, a)
                val e2 = sub(p, c, a)
                val fn = floatArrayOf(e1[1] * e2[2] - e1[2] * e2[1], e1[2] * e2[0] - e1[0] * e2[2], e1[0] * e2[1] - e1[1] * e2[0])
                for (v in intArrayOf(a, b, c)) for (k in 0..2) n[v * 3 + k] += fn[k]
            }
            return n
        }

        private fun uvTangents(t: FloatArray) {
            val p = positions ?: return
            val uv = uvs ?: return
            eachTriangle { a, b, c ->
                val e1 = sub(p, b, a)
                val e2 = sub(p, c, a)
                val du1 = uv[b * 2] - uv[a * 2]
                val dv1 = uv[b * 2 + 1] - uv[a * 2 + 1]
                val du2 = uv[c * 2] - uv[a * 2]
                val dv2 = uv[c * 2 + 1] - uv[a * 2 + 1]
                val det = du1 * dv2 - du2 * dv1
                if (det != 0f) for (v in intArrayOf(a, b, c)) for (k in 0..2) t[v * 3 + k] += (e1[k] * dv2 - e2[k] * dv1) / det
            }
        }

        private fun eachTriangle(block: (Int, Int, Int) -> Unit) {
            val tri = triangles ?: return
            for (i in 0 until triangleCount) block(tri[i * 3], tri[i * 3 + 1], tri[i * 3 + 2])
        }
    }

    fun getQuatsAsShort(out: ShortBuffer) {
        for (i in quats.indices) out.put(out.position() + i, Math.round(quats[i] * 32767f).toShort())
    }

    fun destroy() {}
}

private fun bytes(buffer: Buffer): ByteBuffer = (buffer as ByteBuffer).duplicate().order(ByteOrder.LITTLE_ENDIAN)

private fun floats(buffer: Buffer, count: Int): FloatArray = when (buffer) {
    is FloatBuffer -> FloatArray(count) { buffer.get(buffer.position() + it) }
    else -> bytes(buffer).let { b -> FloatArray(count) { b.getFloat(b.position() + it * 4) } }
}

private fun sub(p: FloatArray, a: Int, b: Int) = FloatArray(3) { p[a * 3 + it] - p[b * 3 + it] }

private fun normalize(v: FloatArray): Boolean {
    val l = sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2])
    if (l < 1e-12f) return false
    for (i in 0..2) v[i] /= l
    return true
}

// Orthonormal frame (t, b, n) of vertex v written as the quaternion (x, y, z, w) with w >= 0.
private fun frame(normals: FloatArray, tangents: FloatArray, v: Int, out: FloatArray) {
    val n = FloatArray(3) { normals[v * 3 + it] }
    if (!normalize(n)) { n[0] = 0f; n[1] = 0f; n[2] = 1f }
    val t = FloatArray(3) { tangents[v * 3 + it] }
    val d = t[0] * n[0] + t[1] * n[1] + t[2] * n[2]
    for (i in 0..2) t[i] -= n[i] * d
    if (!normalize(t)) {
        if (Math.abs(n[0]) < 0.9f) { t[0] = 0f; t[1] = n[2]; t[2] = -n[1] } else { t[0] = -n[2]; t[1] = 0f; t[2] = n[0] }
        normalize(t)
    }
    val b = floatArrayOf(n[1] * t[2] - n[2] * t[1], n[2] * t[0] - n[0] * t[2], n[0] * t[1] - n[1] * t[0])
    // Rotation matrix columns are t, b, n.
    val m00 = t[0]; val m10 = t[1]; val m20 = t[2]
    val m01 = b[0]; val m11 = b[1]; val m21 = b[2]
    val m02 = n[0]; val m12 = n[1]; val m22 = n[2]
    val trace = m00 + m11 + m22
    val q = if (trace > 0) {
        val s = sqrt(trace + 1f) * 2f
        floatArrayOf((m21 - m12) / s, (m02 - m20) / s, (m10 - m01) / s, 0.25f * s)
    } else if (m00 > m11 && m00 > m22) {
        val s = sqrt(1f + m00 - m11 - m22) * 2f
        floatArrayOf(0.25f * s, (m01 + m10) / s, (m02 + m20) / s, (m21 - m12) / s)
    } else if (m11 > m22) {
        val s = sqrt(1f + m11 - m00 - m22) * 2f
        floatArrayOf((m01 + m10) / s, 0.25f * s, (m12 + m21) / s, (m02 - m20) / s)
    } else {
        val s = sqrt(1f + m22 - m00 - m11) * 2f
        floatArrayOf((m02 + m20) / s, (m12 + m21) / s, 0.25f * s, (m10 - m01) / s)
    }
    val sign = if (q[3] < 0) -1f else 1f
    for (i in 0..3) out[v * 4 + i] = q[i] * sign
}
