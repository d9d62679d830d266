// Stand-in for Filament's VertexBuffer: the attribute layout, with each upload checked against it.
package com.google.android.filament

import java.nio.Buffer

/**
 * Keeps no vertex data, unlike Filament: setBufferAt only rejects a bad index or more bytes than
 * the slot's furthest attribute reaches at the last vertex.
 */
class VertexBuffer private constructor(val bufferCount: Int, private val slotBytes: IntArray) {
    enum class VertexAttribute { POSITION, TANGENTS, COLOR, UV0, UV1 }
    enum class AttributeType(val bytes: Int) {
        BYTE(1), BYTE2(2), BYTE3(3), BYTE4(4), UBYTE(1), UBYTE2(2), UBYTE3(3), UBYTE4(4),
        SHORT(2), SHORT2(4), SHORT3(6), SHORT4(8), USHORT(2), USHORT2(4), USHORT3(6), USHORT4(8),
        UINT(4), FLOAT(4), FLOAT2(8), FLOAT3(12), FLOAT4(16)
    }

    class Builder {
        private var vertexCount = 0
        private var bufferCount = 0
        private val attributes = HashMap<VertexAttribute, IntArray>()

        fun vertexCount(count: Int) = apply { vertexCount = count }
        fun bufferCount(count: Int) = apply { bufferCount = count }
        fun normalized(attribute: VertexAttribute, normalized: Boolean) = this

        @JvmOverloads
        fun attribute(attribute: VertexAttribute, bufferIndex: Int, type: AttributeType, byteOffset: Int = 0, byteStride: Int = 0) = apply {
            attributes[attribute] = intArrayOf(bufferIndex, byteOffset + type.bytes, if (byteStride == 0) type.bytes else byteStride)
        }

        fun build(engine: Engine): VertexBuffer {
            require(vertexCount > 0 && bufferCount > 0) { "empty vertex buffer" }
            val slotBytes = IntArray(bufferCount)
            for ((attribute, a) in attributes) {
                require(a[0] < bufferCount) { "$attribute uses buffer ${a[0]} of $bufferCount" }
                slotBytes[a[0]] = maxOf(slotBytes[a[0]], a[2] * (vertexCount - 1) + a[1])
            }
            return VertexBuffer(bufferCount, slotBytes)
        }
    }

    fun setBufferAt(engine: Engine, bufferIndex: Int, buffer: Buffer) {
        require(bufferIndex in 0 until bufferCount) { "buffer $bufferIndex out of range" }
        require(buffer.remainingBytes() <= slotBytes[bufferIndex]) { "buffer $bufferIndex overflows" }
    }
}
