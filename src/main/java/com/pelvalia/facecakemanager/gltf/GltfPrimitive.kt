/*
 * Uploads one glTF mesh primitive into a Filament vertex buffer and index buffer. Each supported
 * attribute accessor is wrapped as a ByteBuffer over the loaded glTF bytes and bound to its own
 * buffer slot. Positions, normals, tangents and UVs also feed a SurfaceOrientation builder. Any
 * missing UV0, UV1 or COLOR attribute is bound to one shared filler buffer, and triangle
 * primitives gain a TANGENTS attribute of packed quaternions. The top-level helpers map glTF
 * modes, component types and accessor layouts to Filament types and compute byte ranges, and they
 * throw on cases they do not support.
 */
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
import de.javagl.jgltf.impl.v2.Accessor
import de.javagl.jgltf.impl.v2.BufferView

class GltfPrimitive(engine: Engine, primitive: MeshPrimitive, gltf: GltfResource) {
    /**
     * The mode falls back to the primitive's default, and mapPrimitiveType throws for anything but
     * 0, 1 or 4. Because this initializer runs before init, an unsupported mode fails before any
     * buffer is built.
     */
    val type: RenderableManager.PrimitiveType = (primitive.mode ?: primitive.defaultMode()).let { mapPrimitiveType(it) }
    /**
     * Holds the slot index of the position buffer within bufferObjects. It stays -1 until a
     * POSITION attribute is seen, which is checked after the loop.
     */
    var positionBufferIndex: Int = -1
    val vertexBuffer: VertexBuffer
    val indexBuffer: IndexBuffer

    init {
        // The vertex count is taken from whichever attribute the map yields first. POSITION,
        // NORMAL, TANGENT and TEXCOORD_0 must all match it. A primitive with no attributes gets 0
        // and is rejected below.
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
        // A buffer's position in this vector is its slot number. Each attribute is declared with
        // bufferObjects.size as its slot, and its buffer must then be added before the next one is
        // declared.
        val bufferObjects = Vector<Buffer>()
        val orientationBuilder = SurfaceOrientation.Builder().vertexCount(vertexCount)

        var hasUv0 = false
        var hasUv1 = false
        var hasColor = false
        // Each branch either yields the Filament attribute to bind, or uses continue so that
        // nothing is bound and nothing is added to bufferObjects.
        for ((attribute, accessorIndex) in primitive.attributes) {
            val accessor = gltf.gltf.accessors[accessorIndex]
            val bufferData = getBuffer(accessor, gltf)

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
                        // This is recorded before the add at the end of the loop, so it equals the
                        // slot that the position buffer lands in. For example, if COLOR_0 came
                        // first, the positions go to slot 1.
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
                        // Normals are not bound as a vertex attribute; they only feed the
                        // orientation builder, whose quaternions are added later as TANGENTS.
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
                        // As with normals, tangents only feed the orientation builder.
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
            // The slot bufferObjects.size is the index that the add at the end of this iteration
            // gives to bufferData.
            vertexBufferBuilder.attribute(
                vertexAttribute,
                bufferObjects.size,
                getElementType(accessor.type, accessor.componentType)
            )
            // The accessor's own normalized flag is used, or the accessor default when the flag is
            // absent.
            val isNormalized = accessor.isNormalized ?: accessor.defaultNormalized()
            vertexBufferBuilder.normalized(vertexAttribute, isNormalized)
            bufferObjects.add(bufferData)
        }

        if (positionBufferIndex < 0) {
            throw RuntimeException("Primitive has no position accessor")
        }

        // Nothing is added to bufferObjects between these three declarations, so every missing
        // attribute points at the same slot, bufferObjects.size. The single filler buffer added
        // below fills that slot.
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
            val bytesPerInt = 4
            // Four bytes per vertex fit both a USHORT2 and a UBYTE4 element. Every byte is -1
            // (0xFF), so normalized UVs read as 1.0 and the color reads as opaque white. For
            // example, 100 vertices give 400 bytes.
            val data = ByteArray(bytesPerInt * vertexCount) { -1 }
            bufferObjects.addElement(ByteBuffer.wrap(data))
        }
        if (primitive.indices == null) {
            TODO("Support primitive without an index buffer")
        }
        // The index data is used twice: as the triangle list for the orientation builder, and as
        // the contents of the index buffer.
        val accessor = gltf.gltf.accessors[primitive.indices]
        val indexType = mapIndexBufferType(accessor.componentType)
        val buffer = getBuffer(accessor, gltf)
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
            // Four shorts per vertex hold one quaternion; for example, 100 vertices need 400
            // shorts, which are read as normalized SHORT4.
            val quaternions = ShortBuffer.allocate(vertexCount * shortsPerQuaternion)
            orientation.getQuatsAsShort(quaternions)
            // The orientation object is released once its quaternions have been copied out.
            orientation.destroy()
            vertexBufferBuilder.attribute(
                VertexBuffer.VertexAttribute.TANGENTS,
                bufferObjects.size,
                VertexBuffer.AttributeType.SHORT4
            )
            vertexBufferBuilder.normalized(VertexBuffer.VertexAttribute.TANGENTS, true)
            bufferObjects.addElement(quaternions)
        }
        // The buffer count is set only after every slot has been declared, and the loop then
        // uploads each buffer to the slot that matches its index.
        vertexBuffer = vertexBufferBuilder.bufferCount(bufferObjects.size).build(engine)
        for (bufferIndex in bufferObjects.indices) {
            vertexBuffer.setBufferAt(engine, bufferIndex, bufferObjects[bufferIndex])
        }
        // The index count equals the accessor's element count, and the index type comes from its
        // component type.
        indexBuffer = IndexBuffer.Builder().indexCount(accessor.count).bufferType(indexType).build(engine)
        indexBuffer.setBuffer(engine, buffer)
    }

    /**
     * Releases the two buffers created in init.
     */
    fun destroy(engine: Engine) {
        engine.destroyVertexBuffer(vertexBuffer)
        engine.destroyIndexBuffer(indexBuffer)
    }
}

/**
 * Maps glTF mode numbers to Filament primitive types, and throws for any mode it does not handle.
 */
internal fun mapPrimitiveType(primitiveType: Int): RenderableManager.PrimitiveType {
    return when (primitiveType) {
        0 -> RenderableManager.PrimitiveType.POINTS
        1 -> RenderableManager.PrimitiveType.LINES
        4 -> RenderableManager.PrimitiveType.TRIANGLES
        else -> throw RuntimeException("Unsupported primitive type ${primitiveType}")
    }
}

internal fun getBuffer(accessor: Accessor, gltf: GltfResource): Buffer {
    if (accessor.bufferView == null) {
        TODO("Support accessor without a buffer view")
    }
    val bufferView = gltf.gltf.bufferViews[accessor.bufferView]
    if (bufferView.byteStride != null) {
        TODO("Support buffers with a non-trivial stride")
    }
    val byteArray = gltf.buffers[bufferView.buffer]
    val offset = (accessor.byteOffset ?: accessor.defaultByteOffset()) + (bufferView.byteOffset ?: bufferView.defaultByteOffset())
    return ByteBuffer.wrap(byteArray, offset, accessor.computeBindingSize(bufferView))
}

private fun Accessor.computeBindingSize(bufferView: BufferView): Int {
    // With a stride, the last element needs only its own size. For example, a float VEC3 (12
    // bytes) with stride 32 and count 10 spans 12 + 32 * 9 = 300 bytes. Without a stride the same
    // accessor spans 12 * 10 = 120 bytes.
    val elementSize = type.calcElementSize(componentType)
    return if (bufferView.byteStride != null) {
        elementSize + bufferView.byteStride * (count - 1)
    } else {
        elementSize * count
    }
}

/**
 * Computes the bytes in one element as the component size times the number of components, with
 * padding for small-component matrices.
 */
private fun String.calcElementSize(componentType: Int): Int {
    val componentSize = when (componentType) {
        5120 -> 1 // GL_BYTE
        5121 -> 1 // GL_UNSIGNED_BYTE
        5122 -> 2 // GL_SHORT
        5123 -> 2 // GL_UNSIGNED_SHORT
        5125 -> 4 // GL_UNSIGNED_INT
        5126 -> 4 // GL_FLOAT
        else -> throw RuntimeException("Unknown component type ${componentType}")
    }

    // With this padding, a byte MAT2 takes 8 bytes instead of 4, and a short MAT3 takes 24 bytes
    // instead of 18.
    if (componentSize == 1 && this == "MAT2") {
        // byte MAT2 elements are padded to 8 components
        return componentSize * 8
    }
    if ((componentSize == 1 || componentSize == 2) && this == "MAT3") {
        // byte and short MAT3 elements are padded to 12 components
        return componentSize * 12
    }

    return componentSize * when (this) {
        "SCALAR" -> 1
        "VEC2" -> 2
        "VEC3" -> 3
        "VEC4" -> 4
        "MAT2" -> 4
        "MAT3" -> 9
        "MAT4" -> 16
        else -> throw RuntimeException("Unknown type $this")
    }
}

/**
 * Maps an accessor type and component type to a Filament attribute type; for example, VEC3 with
 * 5126 gives FLOAT3. 5125 is accepted only for SCALAR, and every unmatched pair throws the single
 * exception built here.
 */
internal fun getElementType(type: String, componentType: Int): VertexBuffer.AttributeType {
    val e = RuntimeException("Unsupported combination type ${type} and component type $componentType")

    return when (type) {
        "VEC2" -> when (componentType) {
            5120 -> VertexBuffer.AttributeType.BYTE2 // GL_BYTE
            5121 -> VertexBuffer.AttributeType.UBYTE2 // GL_UNSIGNED_BYTE
            5122 -> VertexBuffer.AttributeType.SHORT2 // GL_SHORT
            5123 -> VertexBuffer.AttributeType.USHORT2 // GL_UNSIGNED_SHORT
            5126 -> VertexBuffer.AttributeType.FLOAT2 // GL_FLOAT
            else -> throw e
        }

        "VEC3" -> when (componentType) {
            5120 -> VertexBuffer.AttributeType.BYTE3 // GL_BYTE
            5121 -> VertexBuffer.AttributeType.UBYTE3 // GL_UNSIGNED_BYTE
            5122 -> VertexBuffer.AttributeType.SHORT3 // GL_SHORT
            5123 -> VertexBuffer.AttributeType.USHORT3 // GL_UNSIGNED_SHORT
            5126 -> VertexBuffer.AttributeType.FLOAT3 // GL_FLOAT
            else -> throw e
        }

        "VEC4" -> when (componentType) {
            5120 -> VertexBuffer.AttributeType.BYTE4 // GL_BYTE
            5121 -> VertexBuffer.AttributeType.UBYTE4 // GL_UNSIGNED_BYTE
            5122 -> VertexBuffer.AttributeType.SHORT4 // GL_SHORT
            5123 -> VertexBuffer.AttributeType.USHORT4 // GL_UNSIGNED_SHORT
            5126 -> VertexBuffer.AttributeType.FLOAT4 // GL_FLOAT
            else -> throw e
        }

        "SCALAR" -> when (componentType) {
            5120 -> VertexBuffer.AttributeType.BYTE // GL_BYTE
            5121 -> VertexBuffer.AttributeType.UBYTE // GL_UNSIGNED_BYTE
            5122 -> VertexBuffer.AttributeType.SHORT // GL_SHORT
            5123 -> VertexBuffer.AttributeType.USHORT // GL_UNSIGNED_SHORT
            5125 -> VertexBuffer.AttributeType.UINT // GL_UNSIGNED_INT
            5126 -> VertexBuffer.AttributeType.FLOAT // GL_FLOAT
            else -> throw e
        }

        else -> throw e
    }
}

/**
 * Accepts only unsigned short and unsigned int indices, so any other component type throws,
 * including unsigned byte.
 */
internal fun mapIndexBufferType(indexBufferType: Int): IndexBuffer.Builder.IndexType {
    return when (indexBufferType) {
        5123 -> IndexBuffer.Builder.IndexType.USHORT
        5125 -> IndexBuffer.Builder.IndexType.UINT
        else -> throw RuntimeException("Unsupported index buffer type ${indexBufferType}")
    }
}
