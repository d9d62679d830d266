/*
 * Creates a Filament entity with a transform for one glTF node, and also a GltfMesh on that same
 * entity when the node references a mesh. The local transform comes from the node's scale,
 * rotation and translation, unless the node gives an explicit matrix. A node with a parent is
 * attached under the parent's transform instance, so a parent must be built before its children.
 * destroy tears down the mesh, then the transform component, then the entity.
 */
package com.pelvalia.facecakemanager.gltf

import com.pelvalia.facecakemanager.dependency.DependencyFactory
import com.pelvalia.facecakemanager.mathutils.MathUtils
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Float4
import de.javagl.jgltf.impl.v2.Node

/**
 * A single MathUtils instance is shared by every node built in this file.
 */
private val mathUtils: MathUtils = DependencyFactory.provideMathUtils()

class GltfNode(
    shaderLoader: UbershaderLoader,
    node: Node,
    gltf: GltfResource,
    val parent: GltfNode?
) {
    val entity: Int
    val transformInstance: Int
    val mesh: GltfMesh?

    init {
        val engine = shaderLoader.engine

        // Each missing component falls back to identity: a scale of 1, the quaternion (0, 0, 0, 1)
        // in x, y, z, w order, and zero translation.
        val scale = node.scale?.let {
            Float3(it[0], it[1], it[2])
        } ?: Float3(1F, 1F, 1F)

        val rotation = node.rotation?.let {
            Float4(it[0], it[1], it[2], it[3])
        } ?: Float4(0F, 0F, 0F, 1F)

        val translation = node.translation?.let {
            Float3(it[0], it[1], it[2])
        } ?: Float3(0F, 0F, 0F)

        var matrix = mathUtils.buildMatrixFromSRT(scale, rotation, translation)

        // An explicit node matrix overrides the scale/rotation/translation values
        node.matrix?.let { matrix = it }

        entity = EntityManager.get().create()
        // A root node gets a transform with no parent and has its matrix set after creation. A
        // child passes the parent's transform instance and its local matrix, which places it in
        // Filament's transform hierarchy under that parent.
        when (parent) {
            null -> {
                transformInstance = engine.transformManager.create(entity).apply {
                    engine.transformManager.setTransform(this, matrix)
                }
            }
            else -> {
                transformInstance = engine.transformManager.create(
                    entity,
                    parent.transformInstance,
                    matrix
                )
            }
        }

        // The mesh index selects from the glTF meshes, and the GltfMesh is built on this node's
        // entity, so the renderable and the transform share one entity.
        mesh =
            if (node.mesh != null) {
            val gltfMesh = gltf.gltf.meshes[node.mesh]
            GltfMesh(shaderLoader, entity, gltfMesh, gltf)
        } else {
            null
        }
    }

    fun destroy(engine: Engine) {
        mesh?.destroy(engine)
        engine.transformManager.destroy(entity)
        engine.destroyEntity(entity)
        EntityManager.get().destroy(entity)
    }
}
