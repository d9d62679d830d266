/*
 * Turns one glTF mesh into a single Filament renderable on an entity that the caller supplies,
 * with one geometry slot for each glTF primitive. For each primitive it builds a GltfPrimitive to
 * hold the vertex and index buffers and a GltfMaterial to hold the material instance, then binds
 * both at that primitive's index. The two vectors keep these objects in primitive order so that
 * destroy can release them after the renderable component is removed.
 */
package com.pelvalia.facecakemanager.gltf

import com.google.android.filament.Engine
import com.google.android.filament.RenderableManager
import de.javagl.jgltf.impl.v2.Material
import de.javagl.jgltf.impl.v2.Mesh
import java.util.Vector

class GltfMesh(shaderLoader: UbershaderLoader, val entity: Int, mesh: Mesh, gltf: GltfResource) {
    val primitives = Vector<GltfPrimitive>()
    val materials = Vector<GltfMaterial>()

    init {
        val engine = shaderLoader.engine
        val primitiveSize = mesh.primitives.size
        // The builder is sized to the primitive count, so the loop must give every index from 0 to
        // primitiveSize - 1 both a geometry and a material.
        val renderableBuilder = RenderableManager.Builder(primitiveSize)

        for (primitiveIndex in 0 until primitiveSize) {
            val meshPrimitive = mesh.primitives[primitiveIndex]
            val gltfPrimitive = GltfPrimitive(engine, meshPrimitive, gltf)

            val materialIndex = meshPrimitive.material
            // A primitive with no material index passes null to GltfMaterial.
            val material: Material? =
                materialIndex?.let {
                    gltf.gltf.materials[it]
                }

            val gltfMaterial = GltfMaterial(shaderLoader, material, gltf)
            renderableBuilder.geometry(
                primitiveIndex,
                gltfPrimitive.type,
                gltfPrimitive.vertexBuffer,
                gltfPrimitive.indexBuffer
            )
            renderableBuilder.material(primitiveIndex, gltfMaterial.materialInstance)

            primitives.add(gltfPrimitive)
            materials.add(gltfMaterial)
        }
        renderableBuilder
            .culling(false)
            .castShadows(false)
            .receiveShadows(false)
        // This attaches the renderable component to the caller's entity; the entity itself is
        // neither created nor destroyed in this class.
        renderableBuilder.build(engine, entity)
    }

    fun destroy(engine: Engine) {
        engine.renderableManager.destroy(entity)
        // The renderable is removed first, and only then are the material instances and buffers it
        // used destroyed.
        materials.forEach { it.destroy(engine) }
        primitives.forEach { it.destroy(engine) }
    }
}
