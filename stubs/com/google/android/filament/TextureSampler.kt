// Stand-in for Filament's TextureSampler: the filtering and wrap modes a texture is sampled with.
package com.google.android.filament

class TextureSampler(minFilter: MinFilter, magFilter: MagFilter, wrapS: WrapMode, wrapT: WrapMode, wrapR: WrapMode) {
    enum class MinFilter { NEAREST, LINEAR, NEAREST_MIPMAP_NEAREST, LINEAR_MIPMAP_NEAREST, NEAREST_MIPMAP_LINEAR, LINEAR_MIPMAP_LINEAR }
    enum class MagFilter { NEAREST, LINEAR }
    enum class WrapMode { CLAMP_TO_EDGE, REPEAT, MIRRORED_REPEAT }

    constructor(minMag: MinFilter, mag: MagFilter, wrap: WrapMode) : this(minMag, mag, wrap, wrap, wrap)
}
