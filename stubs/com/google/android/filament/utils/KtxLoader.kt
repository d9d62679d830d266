// Stand-in for Filament's KtxLoader: reads a KTX 1 cubemap (header, faces, the "sh" harmonics entry)
// into an IndirectLight.
package com.google.android.filament.utils

import com.google.android.filament.Engine
import com.google.android.filament.IndirectLight
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Only validates the cubemap header, the 27 spherical-harmonic floats and some image data, then
 * returns a default IndirectLight; Filament builds its reflections and irradiance from the file.
 */
object KtxLoader {
    private val IDENTIFIER = byteArrayOf(0xAB.toByte(), 0x4B, 0x54, 0x58, 0x20, 0x31, 0x31, 0xBB.toByte(), 0x0D, 0x0A, 0x1A, 0x0A)

    fun createIndirectLight(engine: Engine, buffer: Buffer): IndirectLight {
        val b = (buffer as ByteBuffer).duplicate().order(ByteOrder.LITTLE_ENDIAN)
        val start = b.position()
        val id = ByteArray(12).also { b.get(it) }
        require(id.contentEquals(IDENTIFIER)) { "not a KTX 1 file" }
        if (b.getInt() != 0x04030201) b.order(ByteOrder.BIG_ENDIAN)
        val header = IntArray(12) { b.getInt() }
        // glType, glTypeSize, glFormat, glInternalFormat, glBaseInternalFormat, width, height, depth,
        // array elements, faces, mipmap levels, key/value bytes
        require(header[9] == 6) { "indirect light needs a cubemap" }
        val kvEnd = b.position() + header[11]
        var sh: FloatArray? = null
        while (b.position() < kvEnd) {
            val size = b.getInt()
            val kv = ByteArray(size).also { b.get(it) }
            b.position(b.position() + (3 - (size + 3) % 4))
            val key = String(kv, 0, kv.indexOf(0.toByte()), Charsets.UTF_8)
            if (key == "sh") {
                sh = String(kv, key.length + 1, size - key.length - 1, Charsets.UTF_8).trim('\u0000', ' ', '\n')
                    .split(Regex("\\s+")).map { it.toFloat() }.toFloatArray()
            }
        }
        require(sh != null && sh.size == 27) { "KTX file has no spherical harmonics" }
        b.position(kvEnd)
        require(b.limit() - start > kvEnd - start + 4) { "KTX file has no image data" }
        return IndirectLight()
    }
}
