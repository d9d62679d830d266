/*
 * read parses the file line by line into lists of positions, texture coordinates and normals. Each
 * face token is then turned into one vertex through a map from the raw token to its index. The
 * three output arrays therefore stay aligned, with one position, one texture coordinate and one
 * normal per index. Faces become triangle index triples. Indices are stored as 16 bits and drawn
 * as unsigned shorts, so at most 65536 distinct vertices fit.
 */
package com.miderix.thebrowapp.common.rendering

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer

/**
 * A triangle mesh read from a Wavefront OBJ file (v, vt, vn and f lines; polygons are split into
 * fans). Every distinct v/vt/vn triple of the faces becomes one vertex.
 */
internal class ObjModel(
    val positions: FloatBuffer,
    val normals: FloatBuffer,
    val texCoords: FloatBuffer,
    val indices: ShortBuffer
) {
    companion object {

        fun read(input: InputStream): ObjModel {
            val v = ArrayList<FloatArray>()
            val vt = ArrayList<FloatArray>()
            val vn = ArrayList<FloatArray>()
            // Keys are the raw tokens, so "3/1/2" and "3//2" count as different vertices.
            val vertexIndex = HashMap<String, Int>()
            val positions = ArrayList<Float>()
            val normals = ArrayList<Float>()
            val texCoords = ArrayList<Float>()
            val indices = ArrayList<Short>()

            // OBJ indices start at 1; negative ones count back from the end of the list so far.
            fun <T> List<T>.at(token: String?): T? =
                token?.takeIf { it.isNotEmpty() }?.toInt()?.let { if (it < 0) this[size + it] else this[it - 1] }

            fun vertex(token: String): Short = vertexIndex.getOrPut(token) {
                val parts = token.split('/')
                // A position is required: a token without one throws on !!.
                positions.addAll(v.at(parts[0])!!.toList())
                // Missing texture coordinates default to (0, 0), and missing normals to (0, 0, 1)
                // on the next line.
                texCoords.addAll((vt.at(parts.getOrNull(1)) ?: floatArrayOf(0f, 0f)).toList())
                normals.addAll((vn.at(parts.getOrNull(2)) ?: floatArrayOf(0f, 0f, 1f)).toList())
                // The lambda runs before the key is inserted, so the current size is the new
                // vertex's index: 0 for the first.
                vertexIndex.size
            }.toShort()

            input.bufferedReader().forEachLine { line ->
                val tokens = line.trim().split(Regex("\\s+"))
                when (tokens[0]) {
                    "v" -> v.add(floatArrayOf(tokens[1].toFloat(), tokens[2].toFloat(), tokens[3].toFloat()))
                    "vt" -> vt.add(floatArrayOf(tokens[1].toFloat(), tokens[2].toFloat()))
                    "vn" -> vn.add(floatArrayOf(tokens[1].toFloat(), tokens[2].toFloat(), tokens[3].toFloat()))
                    "f" -> {
                        // All of a face's vertices are created in token order before it is split.
                        val face = tokens.drop(1).map { vertex(it) }
                        // A fan over face[0]: a quad a b c d gives (a, b, c) and (a, c, d); fewer
                        // than three vertices give none.
                        for (i in 1 until face.size - 1) {
                            indices.add(face[0])
                            indices.add(face[i])
                            indices.add(face[i + 1])
                        }
                    }
                }
            }
            return ObjModel(
                ShaderUtil.floatBuffer(positions.toFloatArray()),
                ShaderUtil.floatBuffer(normals.toFloatArray()),
                ShaderUtil.floatBuffer(texCoords.toFloatArray()),
                ByteBuffer.allocateDirect(indices.size * 2).order(ByteOrder.nativeOrder()).asShortBuffer().apply {
                    put(indices.toShortArray())
                    rewind()
                }
            )
        }
    }
}
