/*
 * Names fixed vertex indices in an ARCore AugmentedFace mesh and reads a single vertex's
 * coordinates from the mesh's flat vertex buffer.
 */
package com.miderix.thebrowapp.data

import com.google.ar.core.AugmentedFace
import java.nio.Buffer
import java.nio.FloatBuffer

enum class FaceRegion(val index: Int) {
    LEFT_EYE(386),
    RIGHT_EYE(159),
    NOSE_TIP(1),
    LEFT_EYE_LOWER_LASH_LINE(255),
    RIGHT_EYE_LOWER_LASH_LINE(25),
    LEFT_OUTER_NOSTRIL(327),
    RIGHT_OUTER_NOSTRIL(98),
    RIGHT_MIDDLE_NOSTRIL(237),
    LEFT_MIDDLE_NOSTRIL(457),
    FOREHEAD(285),
    PHILTRUM_CENTER(164),
}

const val VERTEX_SIZE = 3

fun AugmentedFace.getRegion(region: FaceRegion): FloatArray {
    return meshVertices.getVertex(region.index)
}

/**
 * Vertices are packed as consecutive x, y, z floats, so index 159 gives base 477 and reads floats
 * 477, 478 and 479. An index past the buffer's end throws IndexOutOfBoundsException.
 */
fun FloatBuffer.getVertex(indexVertex: Int): FloatArray {
    val base = indexVertex * VERTEX_SIZE
    (this as Buffer).rewind()
    return FloatArray(VERTEX_SIZE) {
        this.get(base + it)
    }
}
