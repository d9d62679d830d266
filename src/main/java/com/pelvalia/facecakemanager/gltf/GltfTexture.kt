/*
 * Holds a decoded image and its sampler and builds the Filament texture on the first call to
 * createIfNecessary, then reuses the cached texture on later calls; destroy frees it through the
 * Engine.
 */
package com.pelvalia.facecakemanager.gltf

import com.google.android.filament.Engine
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler

/**
 * Texture object created lazily from a glTF image and sampler.
 */
class GltfTexture(val image: GltfImage, val sampler: TextureSampler) {
    var texture: Texture? = null
    fun createIfNecessary(engine: Engine, srgb: Boolean): Texture {
        var texture = this.texture
        if (texture == null) {
            // srgb only matters on the first call; later calls return the cached texture whatever
            // flag they pass.
            texture = Texture.Builder()
                .width(image.width)
                .height(image.height)
                .levels(0xff)
                .format(if (srgb) Texture.InternalFormat.SRGB8_A8 else Texture.InternalFormat.RGBA8)
                .build(engine)

            texture.setImage(
                engine, 0, Texture.PixelBufferDescriptor(
                    image.pixelData, Texture.Format.RGBA, Texture.Type.UBYTE
                )
            )

            // Only level 0 is uploaded, and generateMipmaps fills the remaining levels from it.
            texture.generateMipmaps(engine)
            this.texture = texture
        }

        return texture
    }

    /**
     * Does nothing if no texture was ever created.
     */
    fun destroy(engine: Engine) {
        if (texture != null) {
            engine.destroyTexture(texture!!)
        }
    }
}
