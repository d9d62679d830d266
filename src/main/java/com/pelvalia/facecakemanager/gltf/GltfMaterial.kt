/*
 * Builds one Filament material instance from a glTF material, falling back to default values. The
 * given material, or a default one when null, has its null top-level fields filled from defaults.
 * Its flags, texture coordinate sets and alpha mode then form a MaterialKey that shaderLoader
 * turns into the instance. Factors, scales and textures are then set as named parameters, with
 * textures created on demand through the resource's texture list. destroy frees the instance
 * through the engine; the textures are not freed here.
 */
package com.pelvalia.facecakemanager.gltf

import com.google.android.filament.Engine
import com.google.android.filament.MaterialInstance
import de.javagl.jgltf.impl.v2.Material
import de.javagl.jgltf.impl.v2.MaterialPbrMetallicRoughness
import de.javagl.jgltf.impl.v2.TextureInfo
import java.io.IOException
import kotlin.math.pow

class GltfMaterial @Throws(IOException::class) constructor(
    shaderLoader: UbershaderLoader,
    maybeMaterial: Material?,
    gltf: GltfResource
) {

    /**
     * Owned by this object and released only by destroy.
     */
    val materialInstance: MaterialInstance

    fun destroy(engine: Engine) {
        engine.destroyMaterialInstance(materialInstance)
    }

    init {
        // If we do not have a material, use the "default" material, but prepopulate all default
        // values if a single value of the material is null
        val default = defaultMaterial()
        val material = maybeMaterial ?: default

        // These assignments write into the passed Material itself, so its null fields stay
        // replaced after construction.
        material.pbrMetallicRoughness = material.pbrMetallicRoughness ?: default.pbrMetallicRoughness
        material.emissiveFactor = material.emissiveFactor ?: default.emissiveFactor
        material.alphaMode = material.alphaMode ?: default.alphaMode
        material.alphaCutoff = material.alphaCutoff ?: default.alphaCutoff
        material.isDoubleSided = material.isDoubleSided ?: default.isDoubleSided

        val doubleSided = material.isDoubleSided
        val unlit = isUnlit(material)

        val hasBaseColorTexture = material.pbrMetallicRoughness.baseColorTexture != null
        val hasNormalTexture = material.normalTexture != null
        val hasOcclusionTexture = material.occlusionTexture != null
        val hasEmissiveTexture = material.emissiveTexture != null
        val hasMetallicRoughnessTexture = material.pbrMetallicRoughness.metallicRoughnessTexture != null

        // Texture coordinate set index per map; 0 when the map or its texCoord is absent.
        val metallicRoughnessUvCoord = getTexCoord(material.pbrMetallicRoughness.metallicRoughnessTexture)
        val baseColorUvCoord = getTexCoord(material.pbrMetallicRoughness.baseColorTexture)
        val emissiveUvCoord = getTexCoord(material.emissiveTexture)
        val occlusionUvCoord = getTexCoord(material.occlusionTexture)
        val normalUvCoord = getTexCoord(material.normalTexture)

        val alphaMode = mapAlphaMode(material.alphaMode)

        // The key holds only flags, coordinate sets and alpha mode; numeric factors and textures
        // are set afterwards as instance parameters.
        val key = MaterialKey(
            doubleSided = doubleSided,
            unlit = unlit,
            hasBaseColorTexture = hasBaseColorTexture,
            hasNormalTexture = hasNormalTexture,
            hasOcclusionTexture = hasOcclusionTexture,
            hasEmissiveTexture = hasEmissiveTexture,
            hasMetallicRoughnessTexture = hasMetallicRoughnessTexture,
            metallicRoughnessUvCoord = metallicRoughnessUvCoord,
            baseColorUvCoord = baseColorUvCoord,
            emissiveUvCoord = emissiveUvCoord,
            occlusionUvCoord = occlusionUvCoord,
            normalUvCoord = normalUvCoord,
            alphaMode = alphaMode
        )

        val name = material.name

        // An unnamed material is given an empty name.
        materialInstance = shaderLoader.createMaterialInstance(key, name ?: "")

        val engine = shaderLoader.engine

        val filamentMaterial = materialInstance.material
        // The threshold is set only when the returned material itself uses masked blending, as
        // read from the instance rather than from key.alphaMode.
        if (filamentMaterial.blendingMode == com.google.android.filament.Material.BlendingMode.MASKED) {
            materialInstance.setMaskThreshold(material.alphaCutoff)
        }

        val maybeEmissiveFactor = material.emissiveFactor
        val emissiveFactor = maybeEmissiveFactor ?: default.emissiveFactor
        // luminance(6f) = 2^(6 - 3) = 8, so an emissive factor of (1, 0.5, 0) becomes (8, 4, 0).
        val emissiveStrength = luminance(6f)
        materialInstance.setParameter(
            "emissiveFactor",
            emissiveFactor[0] * emissiveStrength,
            emissiveFactor[1] * emissiveStrength,
            emissiveFactor[2] * emissiveStrength
        )

        val maybePbrBaseColorFactor = material.pbrMetallicRoughness.baseColorFactor
        val pbrBaseColorFactor = maybePbrBaseColorFactor ?: default.pbrMetallicRoughness.baseColorFactor
        materialInstance.setParameter(
            "baseColorFactor",
            pbrBaseColorFactor[0],
            pbrBaseColorFactor[1],
            pbrBaseColorFactor[2],
            pbrBaseColorFactor[3]
        )

        val maybePbrMetallicFactor = material.pbrMetallicRoughness.metallicFactor
        val pbrMetallicFactor = maybePbrMetallicFactor ?: default.pbrMetallicRoughness.metallicFactor

        materialInstance.setParameter("metallicFactor", pbrMetallicFactor)

        val maybePbrRoughnessFactor = material.pbrMetallicRoughness.roughnessFactor
        val pbrRoughnessFactor = maybePbrRoughnessFactor ?: default.pbrMetallicRoughness.roughnessFactor

        materialInstance.setParameter("roughnessFactor", pbrRoughnessFactor)

        // Each texture branch reads the map index from the material and looks it up in
        // gltf.textures; base color and emissive pass true to createIfNecessary, while the other
        // maps pass false.
        if (key.hasBaseColorTexture) {
            val texture = gltf.textures[material.pbrMetallicRoughness.baseColorTexture.index]
            val baseColorMap = texture.createIfNecessary(engine, true)
            materialInstance.setParameter("baseColorMap", baseColorMap, texture.sampler)
        }

        if (key.hasMetallicRoughnessTexture) {
            val texture = gltf.textures[material.pbrMetallicRoughness.metallicRoughnessTexture.index]
            materialInstance.setParameter("metallicRoughnessMap",
                texture.createIfNecessary(engine, false),
                texture.sampler)
        }

        if (key.hasNormalTexture) {
            val texture = gltf.textures[material.normalTexture.index]
            materialInstance.setParameter("normalMap",
                texture.createIfNecessary(engine, false),
                texture.sampler)

            // A missing scale on the normal texture info defaults to 1, the same value used when
            // there is no normal map.
            materialInstance.setParameter("normalScale", material.normalTexture.scale ?: 1f)
        } else {
            materialInstance.setParameter("normalScale", 1f)
        }

        if (key.hasOcclusionTexture) {
            val texture = gltf.textures[material.occlusionTexture.index]
            materialInstance.setParameter("occlusionMap",
                texture.createIfNecessary(engine, false),
                texture.sampler)

            // Occlusion strength likewise defaults to 1, with or without a texture.
            materialInstance.setParameter("aoStrength", material.occlusionTexture.strength ?: 1f)
        } else {
            materialInstance.setParameter("aoStrength", 1f)
        }

        if (key.hasEmissiveTexture) {
            val texture = gltf.textures[material.emissiveTexture.index]
            materialInstance.setParameter("emissiveMap",
                texture.createIfNecessary(engine, true),
                texture.sampler)
        }
    }
}

/**
 * Opaque, single-sided material with no emission and a 0.5 alpha cutoff, whose fields replace null
 * ones in the constructor.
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

/**
 * White, fully opaque base color with metallic and roughness both at 1.
 */
private fun defaultPbrMetallicRoughness(): MaterialPbrMetallicRoughness {
    val roughness = MaterialPbrMetallicRoughness()
    roughness.baseColorFactor = floatArrayOf(1f, 1f, 1f, 1f)
    roughness.metallicFactor = 1f
    roughness.roughnessFactor = 1f
    return roughness
}

/**
 * True only when the material's extensions map has the unlit key; a null map gives false.
 */
internal fun isUnlit(material: Material): Boolean {
    val extensions = material.extensions
    return extensions?.containsKey(GltfAsset.KHR_MATERIALS_UNLIT) ?: false
}

internal fun getTexCoord(textureInfo: TextureInfo?): Int {
    if (textureInfo == null) {
        return 0
    }
    return textureInfo.texCoord ?: 0
}

/**
 * Called after defaults are applied, so a null mode has already become OPAQUE; any other
 * unrecognised string throws.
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
 * 2 raised to (ev100 - 3): ev100 6 gives 8, and ev100 3 gives 1.
 */
internal fun luminance(ev100: Float): Float {
    return 2.0.pow((ev100 - 3).toDouble()).toFloat()
}
