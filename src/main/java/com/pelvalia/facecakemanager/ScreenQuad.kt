/*
 * Builds four interleaved vertices and six indices in direct buffers, uploads them into a Filament
 * vertex buffer and index buffer, and attaches both to a new entity as a renderable with one
 * primitive.
 */
package com.pelvalia.facecakemanager

import com.google.android.filament.EntityManager
import com.google.android.filament.Engine
import com.google.android.filament.IndexBuffer
import com.google.android.filament.MaterialInstance
import com.google.android.filament.RenderableManager
import com.google.android.filament.VertexBuffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Creates an entity with a quad covering the whole viewport (clip-space positions with uvs from 0 at
 * the bottom left to 1 at the top right), drawn with materialInstance at the given priority.
 */
fun createScreenQuad(engine: Engine, materialInstance: MaterialInstance, priority: Int): Int {
    val vertices = floatArrayOf(
        -1f, -1f, 0f, 0f,
        1f, -1f, 1f, 0f,
        -1f, 1f, 0f, 1f,
        1f, 1f, 1f, 1f
    )
    val vertexData = ByteBuffer.allocateDirect(vertices.size * 4).order(ByteOrder.nativeOrder())
    // Writing through the float view leaves vertexData at position 0, so setBufferAt below uploads
    // all 64 bytes (16 floats of 4 bytes each).
    vertexData.asFloatBuffer().put(vertices)
    // One interleaved buffer with a 16-byte stride: position reads two floats at offset 0, and UV0
    // reads two floats at offset 8.
    val vertexBuffer = VertexBuffer.Builder()
        .vertexCount(4)
        .bufferCount(1)
        .attribute(VertexBuffer.VertexAttribute.POSITION, 0, VertexBuffer.AttributeType.FLOAT2, 0, 16)
        .attribute(VertexBuffer.VertexAttribute.UV0, 0, VertexBuffer.AttributeType.FLOAT2, 8, 16)
        .build(engine)
    vertexBuffer.setBufferAt(engine, 0, vertexData)

    val indexData = ByteBuffer.allocateDirect(6 * 2).order(ByteOrder.nativeOrder())
    // Two triangles, 0-1-2 and 2-1-3, share the diagonal from vertex 1 to vertex 2, and six
    // unsigned shorts fill the 12 bytes.
    indexData.asShortBuffer().put(shortArrayOf(0, 1, 2, 2, 1, 3))
    val indexBuffer = IndexBuffer.Builder()
        .indexCount(6)
        .bufferType(IndexBuffer.Builder.IndexType.USHORT)
        .build(engine)
    indexBuffer.setBuffer(engine, indexData)

    val entity = EntityManager.get().create()
    // Culling is off so bounds checks never drop the quad, and priority orders it against other
    // renderables.
    RenderableManager.Builder(1)
        .geometry(0, RenderableManager.PrimitiveType.TRIANGLES, vertexBuffer, indexBuffer)
        .material(0, materialInstance)
        .priority(priority)
        .culling(false)
        .castShadows(false)
        .receiveShadows(false)
        .build(engine, entity)
    return entity
}
