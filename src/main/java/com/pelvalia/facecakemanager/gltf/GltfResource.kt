/*
 * Parses glTF 2.0 JSON and loads each external buffer and image by passing its uri to the
 * callback, which returns the raw bytes. The constructor works in a fixed order: it loads the
 * buffers, decodes the images to unpremultiplied 4-byte-per-pixel buffers, converts the samplers
 * to Filament TextureSamplers, and then pairs an image with a sampler for each texture by index.
 * No GPU textures exist after construction; GltfTexture creates them later, and destroy releases
 * them through the given Engine.
 */
package com.pelvalia.facecakemanager.gltf

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.android.filament.Engine
import com.google.android.filament.TextureSampler
import de.javagl.jgltf.impl.v2.GlTF
import de.javagl.jgltf.impl.v2.Sampler
import de.javagl.jgltf.model.io.Buffers
import de.javagl.jgltf.model.io.GltfAssetReader
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.Vector

/**
 * Represents raw textures and buffers from a glTF bundle.
 */
class GltfResource(gltfJson: ByteArray, callback: (String) -> ByteArray) {
    val gltf: GlTF
    val buffers: Vector<ByteArray>
    val textures: Vector<GltfTexture>

    init {
        // Deserialize the glTF 2.0 JSON.
        val reader = GltfAssetReader()
        // readWithoutReferences parses only the JSON, so no uri is fetched here; the loops below
        // fetch them through the callback.
        val asset = reader.readWithoutReferences(Buffers.createByteBufferInputStream(ByteBuffer.wrap(gltfJson)))

        // Load the contents of each buffer uri through the callback.
        gltf = asset.gltf as GlTF
        buffers = Vector()
        // Buffers keep the glTF order, so a buffer index in the asset maps directly to
        // buffers[index]. A buffer without a uri aborts construction.
        for (buffer in gltf.buffers) {
            buffers.addElement(callback(buffer.uri ?: throw RuntimeException("Buffer has no uri")))
        }

        // Decode image data to RGBA pixels.
        val images = Vector<GltfImage>()
        // The images vector keeps the same indices as gltf.images, and the texture loop relies on
        // this.
        for (image in gltf.images.orEmpty()) {
            val (width, height, pixelData) = decodeImage(callback(image.uri ?: throw RuntimeException("Image has no uri")))
            images.addElement(GltfImage(width, height, pixelData, image.uri))
        }

        val samplers = Vector<TextureSampler>()
        for (sampler in gltf.samplers.orEmpty()) {
            samplers.add(createSampler(sampler))
        }

        textures = Vector()
        for (texture in gltf.textures.orEmpty()) {
            // texture.source is an index into the decoded images; an index out of range throws.
            val image = images.get(texture.source)
            // A texture without a sampler gets the default one: repeat wrapping and auto filtering.
            val sampler = texture.sampler?.let { samplers.get(it) } ?: createSampler(Sampler())
            textures.add(GltfTexture(image, sampler))
        }
    }

    /**
     * Pass the Engine that created the textures, because each texture frees its GPU object through
     * it.
     */
    fun destroy(engine: Engine) {
        buffers.clear()
        for (texture in textures) {
            texture.destroy(engine)
        }
        textures.clear()
    }
}

/**
 * Maps the glTF numeric filter codes to Filament filters; an absent or unlisted code falls back to
 * LINEAR magnification and LINEAR_MIPMAP_LINEAR minification. wrapR is always CLAMP_TO_EDGE
 * because glTF samplers define only S and T.
 */
internal fun createSampler(sampler: Sampler): TextureSampler {
    val magFilter = when (sampler.magFilter) {
        9728 -> TextureSampler.MagFilter.NEAREST
        else -> TextureSampler.MagFilter.LINEAR
    }

    val minFilter = when (sampler.minFilter) {
        9728 -> TextureSampler.MinFilter.NEAREST
        9729 -> TextureSampler.MinFilter.LINEAR
        9984 -> TextureSampler.MinFilter.NEAREST_MIPMAP_NEAREST
        9985 -> TextureSampler.MinFilter.LINEAR_MIPMAP_NEAREST
        9986 -> TextureSampler.MinFilter.NEAREST_MIPMAP_LINEAR
        else -> TextureSampler.MinFilter.LINEAR_MIPMAP_LINEAR
    }

    // A null wrap code gives REPEAT, the same result as an unrecognised code.
    val wrapS = sampler.wrapS?.mapWrapMode() ?: TextureSampler.WrapMode.REPEAT
    val wrapT = sampler.wrapT?.mapWrapMode() ?: TextureSampler.WrapMode.REPEAT
    val wrapR = TextureSampler.WrapMode.CLAMP_TO_EDGE

    return TextureSampler(minFilter, magFilter, wrapS, wrapT, wrapR)
}

private fun Int.mapWrapMode(): TextureSampler.WrapMode {
    return when (this) {
        33071 -> TextureSampler.WrapMode.CLAMP_TO_EDGE
        33648 -> TextureSampler.WrapMode.MIRRORED_REPEAT
        else -> TextureSampler.WrapMode.REPEAT
    }
}

/**
 * Returns the width, the height and a rewound heap buffer of w*h*4 bytes; for example, a 2×3 image
 * gives 24 bytes.
 */
internal fun decodeImage(imageData: ByteArray): Triple<Int, Int, Buffer> {
    val options = BitmapFactory.Options()
    options.inPreferredConfig = Bitmap.Config.ARGB_8888
    options.inPremultiplied = false

    var bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size, options)

    // convert format to ARGB_8888
    if (bitmap.config != Bitmap.Config.ARGB_8888) {
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false)
    }

    val w = bitmap.width
    val h = bitmap.height
    val stride = bitmap.rowBytes
    val data = ByteBuffer.allocate(w * h * 4)

    bitmap.copyPixelsToBuffer(data)
    // copyPixelsToBuffer advances the position, so rewinding lets readers start at the first
    // pixel.
    data.rewind()

    return Triple(w, h, data)
}
