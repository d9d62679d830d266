/*
 * Turns the selected scene of a parsed glTF resource into a flat array of GltfNode objects, one
 * per visited node. The constructor first rejects any required extension not listed as supported.
 * Then loadScene walks each root node of the scene depth first, creating each parent before its
 * children and passing it to them as their parent. entities() exposes the node entities in that
 * same order, and destroy releases every node before the underlying resource, so the asset must
 * not be used afterwards.
 */
package com.pelvalia.facecakemanager.gltf

import com.google.android.filament.Engine
import de.javagl.jgltf.impl.v2.Node
import de.javagl.jgltf.impl.v2.Scene
import java.io.IOException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Vector

class GltfAsset @Throws(IOException::class) constructor(
    shaderLoader: UbershaderLoader,
    val gltf: GltfResource
) {

    /**
     * Pre-order, depth-first list of all loaded nodes; a node reachable through two parent paths
     * appears once per path.
     */
    val nodes: Array<GltfNode>

    /**
     * Index i of the result holds the entity of nodes[i].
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

    init {
        // Only extensionsRequired is checked: an absent list passes, and optional extensions are
        // never rejected.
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

        nodes = loadScene(shaderLoader, scenes[scene], gltf)
    }
}

internal fun loadScene(
    shaderLoader: UbershaderLoader,
    scene: Scene,
    gltf: GltfResource
): Array<GltfNode> {
    val result = Vector<GltfNode>()

    for (nodeIndex in scene.nodes) {
        val node: Node = nodeAt(gltf, nodeIndex)
        val nodes = loadNodeRecursive(shaderLoader, node, gltf, null)
        for (loadedNode in nodes) {
            result.add(loadedNode)
        }
    }

    return result.toTypedArray()
}

private fun loadNodeRecursive(
    shaderLoader: UbershaderLoader, node: Node, gltf: GltfResource,
    maybeParent: GltfNode?
): Array<GltfNode> {
    return loadNodeRecursive(
        shaderLoader, node, gltf, maybeParent,
        Collections.newSetFromMap(IdentityHashMap<Node, Boolean>())
    )
}

private fun nodeAt(gltf: GltfResource, index: Int): Node {
    val nodes = gltf.gltf.nodes
    if (nodes == null || index < 0 || index >= nodes.size) {
        throw RuntimeException("Node index $index out of range")
    }
    return nodes[index]
}

private fun loadNodeRecursive(
    shaderLoader: UbershaderLoader, node: Node, gltf: GltfResource,
    maybeParent: GltfNode?, ancestors: MutableSet<Node>
): Array<GltfNode> {
    // The identity set holds only the nodes on the current path from the root, so a child that is
    // already its own ancestor throws. Removing the node at the end lets a sibling branch
    // reference it again without an error.
    if (!ancestors.add(node)) {
        throw RuntimeException("Node hierarchy contains a cycle")
    }
    val result = Vector<GltfNode>()

    val loadedNode = GltfNode(shaderLoader, node, gltf, maybeParent)
    result.add(loadedNode)

    val children = node.children
    if (children != null) {
        for (childIndex in children) {
            val child = nodeAt(gltf, childIndex)
            val nodes = loadNodeRecursive(shaderLoader, child, gltf, loadedNode, ancestors)
            for (innerNode in nodes) {
                result.add(innerNode)
            }
        }
    }

    ancestors.remove(node)
    return result.toTypedArray()
}
