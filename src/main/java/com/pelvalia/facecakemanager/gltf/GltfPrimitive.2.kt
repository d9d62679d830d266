package com.pelvalia.facecakemanager.gltf

import com.google.android.filament.IndexBuffer
import com.google.android.filament.RenderableManager
import com.google.android.filament.VertexBuffer
import de.javagl.jgltf.impl.v2.Accessor
import de.javagl.jgltf.impl.v2.BufferView
import java.nio.Buffer
import java.nio.ByteBuffer

/**
 * Maps the glTF primitive mode to Filament. Only modes 0, 1 and 4 are accepted; strips, loops,
 * fans and any other value throw.
 */
internal fun mapPrimitiveType(primitiveType: Int): RenderableManager.PrimitiveType {
    return when (primitiveType) {
        0 -> RenderableManager.PrimitiveType.POINTS
        1 -> RenderableManager.PrimitiveType.LINES
        4 -> RenderableManager.PrimitiveType.TRIANGLES
        else -> throw RuntimeException("Unsupported primitive type ${primitiveType}")
    }
}

/**
 * Returns a view over the accessor's bytes inside the loaded buffer, with position at the first
 * element and limit just past the last. ByteBuffer.wrap shares the array rather than copying it.
 */
internal fun getBuffer(accessor: Accessor, gltf: GltfResource): Buffer {
    if (accessor.bufferView == null) {
        TODO("Support accessor without a buffer view")
    }
    val bufferView = gltf.gltf.bufferViews[accessor.bufferView]
    if (bufferView.byteStride != null) {
        TODO("Support buffers with a non-trivial stride")
    }
    val byteArray = gltf.buffers[bufferView.buffer]
    // A missing offset falls back to the default. Example: accessor offset 12 plus buffer view
    // offset 256 gives a start of 268 bytes into the buffer.
    val offset = (accessor.byteOffset ?: accessor.defaultByteOffset()) + (bufferView.byteOffset ?: bufferView.defaultByteOffset())
    // Throws IndexOutOfBoundsException if offset plus binding size runs past the end of the
    // buffer's array.
    val byteBuffer = ByteBuffer.wrap(byteArray, offset, accessor.computeBindingSize(bufferView))
    return byteBuffer
}

/**
 * Bytes spanned by count elements. Example: a float VEC3 with count 10 is 12 * 10 = 120. With
 * stride 16 it is 12 + 16 * 9 = 156, because the last element needs only its own size.
 */
private fun Accessor.computeBindingSize(bufferView: BufferView): Int {
    val elementSize = type.calcElementSize(componentType)
    return if (bufferView.byteStride != null) {
        elementSize + bufferView.byteStride * (count - 1)
    } else {
        elementSize * count
    }
}

/**
 * Byte size of one element of this accessor type. Matrix columns are padded to 4-byte multiples:
 * byte MAT2 is 2 columns of 4 bytes, and short MAT3 is 3 columns of 8 bytes, or 2 * 12.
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
 * Picks the Filament attribute type for a glTF accessor. UINT is accepted only for SCALAR, and
 * matrix types always throw.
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
 * Unsigned byte indices and every code other than 5123 and 5125 throw.
 */
internal fun mapIndexBufferType(indexBufferType: Int): IndexBuffer.Builder.IndexType {
    return when (indexBufferType) {
        5123 -> IndexBuffer.Builder.IndexType.USHORT
        5125 -> IndexBuffer.Builder.IndexType.UINT
        else -> throw RuntimeException("Unsupported index buffer type ${indexBufferType}")
    }
}
