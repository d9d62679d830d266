package com.pelvalia.facecakemanager.gltf

import com.google.android.filament.Engine
import java.io.IOException

class GltfAsset @Throws(IOException::class) constructor(
    shaderLoader: UbershaderLoader,
    val gltf: GltfResource
) {

    val nodes: Array<GltfNode>

    /**
     * Entity order matches nodes, where each parent comes before its descendants.
     */
    fun entities(): IntArray {
        val length = nodes.size
        val result = IntArray(length)

        for (i in 0 until length) {
            result[i] = nodes[i].entity
        }

        return result
    }

    fun destroy(engine: Engine) {
        for (node in nodes) {
            node.destroy(engine)
        }
        gltf.destroy(engine)
    }

    companion object {
        const val KHR_MATERIALS_UNLIT = "KHR_materials_unlit"
        val SUPPORTED_EXTENSIONS: List<String> = listOf(KHR_MATERIALS_UNLIT)
    }

    /**
     * Assets that require an extension outside SUPPORTED_EXTENSIONS are rejected before any node
     * is loaded. Optional extensions are not checked.
     */
    init {
        val maybeRequiredExtensions = gltf.gltf.extensionsRequired
        if (maybeRequiredExtensions != null) {
            for (extension in maybeRequiredExtensions) {
                if (!SUPPORTED_EXTENSIONS.contains(extension)) {
                    throw RuntimeException("Extension $extension not supported")
                }
            }
        }

        val scenes = gltf.gltf.scenes
        val scene = gltf.gltf.scene

        // Only the scene at index gltf.scene is loaded.
        nodes = loadScene(shaderLoader, scenes[scene], gltf)
    }
}
