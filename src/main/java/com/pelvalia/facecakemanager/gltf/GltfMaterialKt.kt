@file:JvmName("GltfMaterialKt")

package com.pelvalia.facecakemanager.gltf

import de.javagl.jgltf.impl.v2.Material
import de.javagl.jgltf.impl.v2.MaterialPbrMetallicRoughness
import de.javagl.jgltf.impl.v2.TextureInfo
import kotlin.math.pow

/**
 * Returns a new object on each call, so callers may mutate it or keep fields taken from it.
 */
internal fun defaultMaterial(): Material {
    val material = Material()
    material.name = "Defualt GLTF material"
    material.pbrMetallicRoughness = defaultPbrMetallicRoughness()
    material.emissiveFactor = floatArrayOf(0f, 0f, 0f)
    material.alphaMode = "OPAQUE"
    material.alphaCutoff = 0.5f
    material.isDoubleSided = false
    return material
}

private fun defaultPbrMetallicRoughness(): MaterialPbrMetallicRoughness {
    val roughness = MaterialPbrMetallicRoughness()
    roughness.baseColorFactor = floatArrayOf(1f, 1f, 1f, 1f)
    // Fully metallic and fully rough unless the file sets otherwise.
    roughness.metallicFactor = 1f
    roughness.roughnessFactor = 1f
    return roughness
}

internal fun isUnlit(material: Material): Boolean {
    val extensions = material.extensions
    return extensions?.containsKey(GltfAsset.KHR_MATERIALS_UNLIT) ?: false
}

/**
 * No texture info or no texCoord means UV set 0.
 */
internal fun getTexCoord(textureInfo: TextureInfo?): Int {
    if (textureInfo == null) {
        return 0
    }
    return textureInfo.texCoord?.toInt() ?: 0
}

/**
 * Matching is case-sensitive, and any other string throws.
 */
internal fun mapAlphaMode(alphaMode: String): AlphaMode {
    return when (alphaMode) {
        "BLEND" -> AlphaMode.BLEND
        "MASK" -> AlphaMode.MASK
        "OPAQUE" -> AlphaMode.OPAQUE
        else -> throw RuntimeException("Unsupported alpha mode $alphaMode")
    }
}

/**
 * Computes 2^(ev100 - 3). For example, ev100 6 gives 8 and ev100 3 gives 1.
 */
internal fun luminance(ev100: Float): Float {
    return 2.0.pow((ev100 - 3).toDouble()).toFloat()
}
