/*
 * Decoded image size, raw pixel buffer and name as one value.
 */
package com.pelvalia.facecakemanager.gltf

import java.nio.Buffer

data class GltfImage(
    val width: Int,
    val height: Int,
    val pixelData: Buffer,
    val name: String
)
