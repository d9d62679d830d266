package com.miderix.thebrowapp.data

import com.google.ar.core.AugmentedFace
import java.nio.Buffer
import java.nio.FloatBuffer

const val VERTEX_SIZE = 3

fun AugmentedFace.getRegion(region: FaceRegion): FloatArray {
    return meshVertices.getVertex(region.index)
}

fun FloatBuffer.getVertex(indexVertex: Int): FloatArray {
    // Three floats per vertex: vertex 159 reads x, y, z at 477, 478, 479.
    val base = indexVertex * VERTEX_SIZE
    (this as Buffer).rewind()
    return FloatArray(VERTEX_SIZE) {
        this.get(base + it)
    }
}
