/*
 * Holds one read-back RGBA frame's size, pixels and Filament descriptor.
 */
package com.pelvalia.facecakemanager.faceeffect

import com.google.android.filament.Texture
import java.nio.ByteBuffer

data class BackgroundImageFrame(
    val width: Int,
    val height: Int,
    val buffer: ByteBuffer,
    val pbd: Texture.PixelBufferDescriptor
)
