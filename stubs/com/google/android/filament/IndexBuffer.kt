// Stand-in for Filament's IndexBuffer: the index count and type, with uploads checked against them.
package com.google.android.filament

import java.nio.Buffer

class IndexBuffer private constructor(val indexCount: Int, val type: Builder.IndexType) {
    class Builder {
        enum class IndexType(val bytes: Int) { USHORT(2), UINT(4) }

        private var count = 0
        private var type = IndexType.UINT

        fun indexCount(count: Int) = apply { this.count = count }
        fun bufferType(type: IndexType) = apply { this.type = type }
        fun build(engine: Engine) = IndexBuffer(count, type)
    }

    fun setBuffer(engine: Engine, buffer: Buffer) =
        require(buffer.remainingBytes() <= indexCount * type.bytes) { "index buffer overflows" }
}
