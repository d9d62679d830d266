package com.pelvalia.facecakemanager.gltf

import com.google.android.filament.Engine
import com.google.android.filament.IndexBuffer
import com.google.android.filament.RenderableManager
import com.google.android.filament.SurfaceOrientation
import com.google.android.filament.VertexBuffer
import de.javagl.jgltf.impl.v2.MeshPrimitive
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ShortBuffer
import java.util.Vector

class GltfPrimitive(engine: Engine, primitive: MeshPrimitive, gltf: GltfResource) {
    /**
     * A primitive with no mode uses the library's default mode.
     */
    val type: RenderableManager.PrimitiveType = (primitive.mode ?: primitive.defaultMode()).let { mapPrimitiveType(it) }
    /**
     * Holds the slot in bufferObjects for the position data. It stays -1 until POSITION is seen,
     * and that is checked after the loop.
     */
    var positionBufferIndex: Int = -1
    val vertexBuffer: VertexBuffer
    val indexBuffer: IndexBuffer

    init {
        // The vertex count comes from the first attribute's accessor. Every validated attribute
        // must match it, and no attributes gives 0, which throws.
        val vertexCount = primitive.attributes.entries.iterator().let { iterator ->
            if (iterator.hasNext()) {
                gltf.gltf.accessors[iterator.next().value].count
            } else {
                0
            }
        }

        if (vertexCount == 0) {
            throw RuntimeException("Empty primitive")
        }

        val vertexBufferBuilder = VertexBuffer.Builder().vertexCount(vertexCount)
        val bufferObjects = Vector<Buffer>()
        // Collects positions, normals, tangents and UVs for the tangent-frame computation below.
        val orientationBuilder = SurfaceOrientation.Builder().vertexCount(vertexCount)

        var hasUv0 = false
        var hasUv1 = false
        var hasColor = false
        // NORMAL and TANGENT only feed the orientation builder and skip via continue, so they take
        // no vertex buffer slot.
        for ((attribute, accessorIndex) in primitive.attributes) {
            val accessor = gltf.gltf.accessors[accessorIndex]
            val bufferData = accessor.getBuffer(gltf)

            val vertexAttribute = if (attribute == null) {
                throw RuntimeException("Unsupported vertex attribute $attribute")
            } else {
                when (attribute) {
                    "POSITION" -> {
                        if (accessor.count != vertexCount ||
                            accessor.type != "VEC3" ||
                            accessor.componentType != 5126
                        ) {
                            throw RuntimeException("Bad position count or type")
                        }
                        orientationBuilder.positions(bufferData)
                        // Taken before the add at the end of this iteration, so it equals the slot
                        // given to POSITION.
                        positionBufferIndex = bufferObjects.size
                        VertexBuffer.VertexAttribute.POSITION
                    }
                    "COLOR_0" -> {
                        hasColor = true
                        VertexBuffer.VertexAttribute.COLOR
                    }
                    "NORMAL" -> {
                        if (accessor.count != vertexCount ||
                            accessor.type != "VEC3" ||
                            accessor.componentType != 5126
                        ) {
                            throw RuntimeException("Bad normal count or type")
                        }
                        orientationBuilder.normals(bufferData)
                        continue
                    }
                    "TANGENT" -> {
                        if (accessor.count != vertexCount ||
                            accessor.type != "VEC4" ||
                            accessor.componentType != 5126
                        ) {
                            throw RuntimeException("Bad tangent count or type")
                        }
                        orientationBuilder.tangents(bufferData)
                        continue
                    }
                    "TEXCOORD_0" -> {
                        hasUv0 = true
                        if (accessor.count != vertexCount ||
                            accessor.type != "VEC2"
                        ) {
                            throw RuntimeException("Bad texture coordinates count or type")
                        }
                        if (accessor.componentType != 5126) {
                            TODO("Support normalized texture coordinates accessor")
                        }
                        orientationBuilder.uvs(bufferData)
                        VertexBuffer.VertexAttribute.UV0
                    }
                    "TEXCOORD_1" -> {
                        hasUv1 = true
                        VertexBuffer.VertexAttribute.UV1
                    }
                    "JOINTS_0" -> TODO("Support skin")
                    "WEIGHTS_0" -> TODO("Support skin")
                    else -> throw RuntimeException("Unsupported vertex attribute $attribute")
                }
            }
            // The slot is the list size before the add below, which keeps the slot numbers and
            // list positions in step.
            vertexBufferBuilder.attribute(
                vertexAttribute,
                bufferObjects.size,
                getElementType(accessor.type, accessor.componentType)
            )
            // Without an explicit flag, the accessor's default normalization applies.
            val isNormalized = accessor.isNormalized ?: accessor.defaultNormalized()
            vertexBufferBuilder.normalized(vertexAttribute, isNormalized)
            bufferObjects.add(bufferData)
        }

        if (positionBufferIndex < 0) {
            throw RuntimeException("Primitive has no position accessor")
        }

        // The absent UV0, UV1 and COLOR attributes all point at the same next slot, which the
        // placeholder below fills.
        if (!hasUv0) {
            vertexBufferBuilder.attribute(
                VertexBuffer.VertexAttribute.UV0,
                bufferObjects.size,
                VertexBuffer.AttributeType.USHORT2
            )
            vertexBufferBuilder.normalized(VertexBuffer.VertexAttribute.UV0, true)
        }
        if (!hasUv1) {
            vertexBufferBuilder.attribute(
                VertexBuffer.VertexAttribute.UV1,
                bufferObjects.size,
                VertexBuffer.AttributeType.USHORT2
            )
            vertexBufferBuilder.normalized(VertexBuffer.VertexAttribute.UV1, true)
        }
        if (!hasColor) {
            vertexBufferBuilder.attribute(
                VertexBuffer.VertexAttribute.COLOR,
                bufferObjects.size,
                VertexBuffer.AttributeType.UBYTE4
            )
            vertexBufferBuilder.normalized(VertexBuffer.VertexAttribute.COLOR, true)
        }
        // Missing UV0, UV1 and COLOR attributes all share one placeholder buffer
        if (!hasUv0 || !hasUv1 || !hasColor) {
            // Four bytes per vertex covers both USHORT2 (2 × 2 bytes) and UBYTE4 (4 × 1 byte).
            // Every byte is 0xFF, so the normalized UVs read as (1, 1) and the color as (1, 1, 1,
            // 1).
            val bytesPerInt = 4
            val data = ByteArray(bytesPerInt * vertexCount) { -1 }
            bufferObjects.addElement(ByteBuffer.wrap(data))
        }
        if (primitive.indices == null) {
            TODO("Support primitive without an index buffer")
        }
        val accessor = gltf.gltf.accessors[primitive.indices]
        val indexType = mapIndexBufferType(accessor.componentType)
        val buffer = accessor.getBuffer(gltf)
        // Only triangle primitives get a TANGENTS attribute. The triangle count is the index count
        // / 3, e.g. 36 indices → 12 triangles.
        if (type == RenderableManager.PrimitiveType.TRIANGLES) {
            // Tangent frames are computed as quaternions from the surface orientation
            orientationBuilder.triangleCount(accessor.count / 3)
            when (indexType) {
                IndexBuffer.Builder.IndexType.USHORT -> orientationBuilder.triangles_uint16(buffer)
                IndexBuffer.Builder.IndexType.UINT -> orientationBuilder.triangles_uint32(buffer)
                else -> {}
            }
            val orientation = orientationBuilder.build()
            val shortsPerQuaternion = 4
            // Four shorts per vertex, e.g. 100 vertices → 400 shorts. The orientation object is
            // destroyed once the quaternions are copied out, and as normalized SHORT4 they read
            // back in [-1, 1].
            val quaternions = ShortBuffer.allocate(vertexCount * shortsPerQuaternion)
            orientation.getQuatsAsShort(quaternions)
            orientation.destroy()
            vertexBufferBuilder.attribute(
                VertexBuffer.VertexAttribute.TANGENTS,
                bufferObjects.size,
                VertexBuffer.AttributeType.SHORT4
            )
            vertexBufferBuilder.normalized(VertexBuffer.VertexAttribute.TANGENTS, true)
            bufferObjects.addElement(quaternions)
        }
        // The buffer count is set only after every append, so it matches the number of slots used.
        // Each buffer is then uploaded to its own slot.
        vertexBuffer = vertexBufferBuilder.bufferCount(bufferObjects.size).build(engine)
        for (bufferIndex in bufferObjects.indices) {
            vertexBuffer.setBufferAt(engine, bufferIndex, bufferObjects[bufferIndex])
        }
        indexBuffer = IndexBuffer.Builder().indexCount(accessor.count).bufferType(indexType).build(engine)
        indexBuffer.setBuffer(engine, buffer)
    }

    fun destroy(engine: Engine) {
        engine.destroyVertexBuffer(vertexBuffer)
        engine.destroyIndexBuffer(indexBuffer)
    }
}
