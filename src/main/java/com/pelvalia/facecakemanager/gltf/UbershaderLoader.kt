/*
 * Only the unlit flag and the alpha mode of a MaterialKey are read here. They choose among six
 * assets, and the Material built from each is cached under its path, so every instance for that
 * path shares it.
 */
package com.pelvalia.facecakemanager.gltf

import android.content.res.AssetManager
import com.google.android.filament.Engine
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import java.nio.ByteBuffer

/**
 * Creates material instances for glTF materials from precompiled ubershaders in the assets
 * (materials/ubershader_<lit|unlit>_<opaque|masked|blend>.filamat). Each ubershader is loaded once
 * and freed in destroy().
 */
class UbershaderLoader(val engine: Engine, private val assets: AssetManager) {
    private val materials = HashMap<String, Material>()

    fun createMaterialInstance(key: MaterialKey, name: String): MaterialInstance {
        val shading = if (key.unlit) "unlit" else "lit"
        val blending = when (key.alphaMode) {
            AlphaMode.OPAQUE -> "opaque"
            AlphaMode.MASK -> "masked"
            AlphaMode.BLEND -> "blend"
        }
        val material = materials.getOrPut("materials/ubershader_${shading}_$blending.filamat") {
            // The whole asset is read into a heap array and wrapped, not copied. The use block
            // closes the stream, and a missing asset makes open throw.
            val payload = ByteBuffer.wrap(assets.open("materials/ubershader_${shading}_$blending.filamat").use { it.readBytes() })
            Material.Builder().payload(payload, payload.remaining()).build(engine)
        }
        // Each call returns a new instance, while destroy frees only the cached materials.
        return material.createInstance()
    }

    fun destroy() {
        materials.values.forEach { engine.destroyMaterial(it) }
        // Clearing makes a later call rebuild the material instead of reusing a destroyed one.
        materials.clear()
    }
}
