// Stand-in for Filament's Texture: a sized image whose uploads are checked against its size.
package com.google.android.filament

import java.nio.Buffer

/**
 * Keeps no pixels: setImage only checks the level and that the buffer holds the padded rows, and
 * generateMipmaps only marks every level set, where Filament uploads and filters images.
 */
class Texture private constructor(private val width: Int, private val height: Int, val levels: Int) {
    enum class Sampler { SAMPLER_2D }
    enum class InternalFormat { RGBA8, SRGB8_A8 }
    enum class Format { R, RG, RGB, RGBA }
    enum class Type { UBYTE, USHORT, FLOAT }

    class PixelBufferDescriptor @JvmOverloads constructor(
        @JvmField val storage: Buffer, @JvmField val format: Format, @JvmField val type: Type, @JvmField val alignment: Int = 1
    )

    class Builder {
        private var width = 1
        private var height = 1
        private var levels = 1

        fun width(width: Int) = apply { this.width = width }
        fun height(height: Int) = apply { this.height = height }
        fun levels(levels: Int) = apply { this.levels = levels }
        fun sampler(target: Sampler) = this
        fun format(format: InternalFormat) = this

        fun build(engine: Engine): Texture {
            require(width > 0 && height > 0) { "texture size must be positive" }
            // More levels than the size allows are clamped, as Filament does.
            val maxLevels = 32 - Integer.numberOfLeadingZeros(maxOf(width, height))
            return Texture(width, height, minOf(levels, maxLevels))
        }
    }

    var uploadedLevels = 0
        private set

    fun getWidth(level: Int) = maxOf(1, width shr level)
    fun getHeight(level: Int) = maxOf(1, height shr level)

    fun setImage(engine: Engine, level: Int, buffer: PixelBufferDescriptor) {
        require(level in 0 until levels) { "level $level out of range" }
        val channels = buffer.format.ordinal + 1
        val bytes = when (buffer.type) { Type.UBYTE -> 1; Type.USHORT -> 2; Type.FLOAT -> 4 }
        val row = (getWidth(level) * channels * bytes + buffer.alignment - 1) / buffer.alignment * buffer.alignment
        require(buffer.storage.remainingBytes() >= row * getHeight(level)) { "pixel buffer too small for level $level" }
        uploadedLevels = maxOf(uploadedLevels, level + 1)
    }

    fun generateMipmaps(engine: Engine) {
        check(uploadedLevels > 0) { "level 0 must be set before generating mipmaps" }
        uploadedLevels = levels
    }
}
