package com.pelvalia.facecakemanager.gltf

/**
 * The features of a glTF material that choose its shader variant; equal keys share one material.
 */
data class MaterialKey(
    val doubleSided: Boolean,
    val unlit: Boolean,
    val hasBaseColorTexture: Boolean,
    val hasNormalTexture: Boolean,
    val hasOcclusionTexture: Boolean,
    val hasEmissiveTexture: Boolean,
    val hasMetallicRoughnessTexture: Boolean,
    val metallicRoughnessUvCoord: Int,
    val baseColorUvCoord: Int,
    val emissiveUvCoord: Int,
    val occlusionUvCoord: Int,
    val normalUvCoord: Int,
    val alphaMode: AlphaMode
)
