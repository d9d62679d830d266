/*
 * Drives a glTF proxy mesh directly from tracked face geometry. initFromGltf loads the asset with
 * an identity transform and keeps the first node that has a primitive, along with its material
 * instance. It then clears the transforms of that node and its ancestors so the written positions
 * are used unchanged. On each frame with a face mesh, positions are reordered through vertexMap
 * into a reused array and uploaded to the primitive's position buffer. If no primitive was found,
 * frame updates and setPriority do nothing.
 */
package com.pelvalia.facecakemanager.faceeffect

import android.util.Log

import com.pelvalia.facecakemanager.RecognizedFaceMesh
import com.pelvalia.facecakemanager.dependency.DependencyFactory
import com.pelvalia.facecakemanager.gltf.GltfAsset
import com.pelvalia.facecakemanager.gltf.GltfNode
import com.pelvalia.facecakemanager.gltf.GltfPrimitive
import com.pelvalia.facecakemanager.gltf.GltfResource
import com.pelvalia.facecakemanager.gltf.UbershaderLoader
import com.google.android.filament.Engine
import com.google.android.filament.MaterialInstance

import java.io.IOException
import java.nio.FloatBuffer

private const val TAG = "VertexMappedFaceEffect"

// Maps each face mesh landmark index to the vertex index of the proxy model.
internal val vertexMap =
    intArrayOf(
        27, 356, 451, 245, 182, 184, 399, 5, 251, 82, 438, 31, 452, 453, 415, 412, 213, 135, 132,
        357, 331, 181, 367, 192, 191, 445, 285, 235, 237, 147, 148, 259, 99, 4, 22, 378, 219, 29,
        384, 41, 79, 386, 111, 317, 359, 185, 339, 49, 93, 95, 73, 187, 304, 307, 178, 252, 154, 374,
        427, 465, 376, 143, 347, 327, 388, 405, 396, 56, 177, 55, 340, 179, 30, 43, 81, 467, 140, 139,
        15, 279, 113, 430, 433, 133, 134, 215, 414, 417, 421, 403, 198, 199, 116, 410, 441, 16, 346,
        266, 170, 269, 272, 74, 392, 59, 57, 325, 159, 85, 87, 315, 435, 257, 287, 320, 47, 91, 351,
        258, 75, 77, 35, 36, 398, 355, 341, 361, 273, 21, 46, 173, 321, 92, 461, 2, 309, 164, 294,
        382, 163, 25, 222, 443, 275, 353, 193, 195, 141, 401, 65, 394, 295, 84, 61, 366, 68, 1, 343,
        69, 239, 236, 149, 151, 23, 437, 450, 169, 281, 369, 253, 297, 313, 63, 424, 0, 249, 60, 223,
        459, 420, 407, 212, 210, 157, 112, 105, 107, 117, 202, 449, 228, 155, 17, 165, 227, 100, 431,
        246, 422, 289, 370, 207, 208, 129, 171, 103, 203, 218, 205, 372, 291, 126, 101, 127, 463, 125,
        428, 363, 299, 280, 283, 311, 263, 440, 303, 305, 380, 323, 350, 261, 119, 121, 37, 39, 51, 411,
        390, 247, 447, 333, 457, 267, 335, 332, 455, 231, 229, 3, 241, 242, 11, 328, 180, 365, 190, 188,
        444, 284, 232, 233, 144, 146, 255, 96, 9, 20, 377, 216, 26, 383, 40, 78, 385, 108, 316, 358,
        183, 336, 48, 89, 94, 70, 186, 302, 306, 176, 250, 152, 373, 425, 464, 375, 142, 345, 326, 387,
        404, 395, 54, 174, 52, 338, 175, 28, 42, 80, 466, 138, 136, 12, 276, 109, 429, 432, 130, 131, 214,
        413, 416, 419, 402, 196, 197, 114, 408, 14, 344, 265, 168, 268, 271, 72, 391, 58, 53, 324, 158,
        83, 86, 314, 434, 254, 286, 319, 45, 88, 349, 256, 71, 76, 32, 34, 397, 354, 337, 360, 270, 18,
        44, 172, 318, 90, 460, 8, 308, 162, 292, 381, 160, 24, 220, 442, 274, 352, 189, 194, 137, 400,
        64, 393, 293, 364, 66, 6, 342, 67, 238, 234, 145, 150, 19, 436, 166, 277, 368, 296, 312, 62, 423,
        7, 248, 221, 458, 418, 406, 211, 209, 156, 110, 104, 106, 115, 201, 448, 226, 153, 13, 161, 224,
        98, 244, 288, 206, 128, 167, 102, 200, 217, 204, 371, 290, 124, 97, 123, 462, 122, 426, 362, 298,
        278, 282, 310, 262, 439, 300, 301, 379, 322, 348, 260, 118, 120, 33, 38, 50, 409, 389, 243, 446,
        329, 456, 264, 334, 330, 454, 230, 225, 10, 240,
    )

internal val mathUtils = DependencyFactory.provideMathUtils()

/**
 * Scans nodes in order and returns the first node whose mesh has a primitive, together with its
 * first primitive and the material instance of the mesh's first material. All three are null when
 * no node qualifies.
 */
internal fun findFirstPrimitive(asset: GltfAsset): Triple<GltfNode?, GltfPrimitive?, MaterialInstance?> {
    for (node in asset.nodes) {
        if (node.mesh == null || node.mesh.primitives.isEmpty()) {
            continue
        }

        return Triple(node, node.mesh.primitives[0], node.mesh.materials[0].materialInstance)
    }

    return Triple(null, null, null)
}

/**
 * Sets the node and then each ancestor, reached through parent, to identity, stopping at a null
 * parent, so no inherited transform moves the vertices written each frame.
 */
internal fun resetTransformRecursive(
    engine: Engine,
    node: GltfNode?,
) {
    if (node == null) {
        return
    }

    engine.transformManager.setTransform(node.transformInstance, mathUtils.identity())
    resetTransformRecursive(engine, node.parent)
}

// This FaceEffect class will just apply x, y, z positions of vertices. The vertex proxy model will follow the face.
open class VertexMappedFaceEffect(engine: Engine) : RigidAttachmentFaceEffect(engine) {
    private var node: GltfNode? = null
    private var primitive: GltfPrimitive? = null

    protected var materialInstance: MaterialInstance? = null

    /**
     * Allocated on the first frame that has a face mesh and reused afterwards; holds x,y,z for
     * each model vertex.
     */
    private var positionBuffer: FloatArray? = null

    @Throws(IOException::class)
    open fun initFromGltf(
        shaderLoader: UbershaderLoader,
        gltfResource: GltfResource,
    ) {
        super.initFromGltf(shaderLoader, gltfResource, mathUtils.identity())

        // With no asset or no primitive, the fields stay null, so later frame updates and
        // setPriority return early.
        if (gltfAsset == null) {
            return
        }

        val (node, primitive, materialInstance) = findFirstPrimitive(gltfAsset!!)

        if (node == null || primitive == null || materialInstance == null) {
            Log.w(TAG, "GltfAsset has no primitive")
            return
        }

        this.node = node
        this.primitive = primitive
        this.materialInstance = materialInstance

        resetTransformRecursive(engine, node)
    }

    override fun onNewFrameAndMaybeMesh(
        frame: BackgroundImageFrame,
        faceMesh: RecognizedFaceMesh?,
    ) {
        super.onNewFrameAndMaybeMesh(frame, faceMesh)

        if (faceMesh == null || primitive == null) {
            return
        }

        val vertexBufferSize = faceMesh.vertexBuffer.size
        val vertexCountEffective = vertexMap.size

        if (positionBuffer == null) {
            positionBuffer = FloatArray(vertexMap.size * 3)
        }

        // The face mesh buffer has a stride of 5 floats with x,y,z first, and landmark i goes to
        // model vertex vertexMap[i]. For example, i=1 reads floats 5..7 and, since vertexMap[1] is
        // 356, writes positionBuffer[1068..1070].
        for (i in 0 until vertexMap.size) {
            positionBuffer!![vertexMap[i] * 3] = faceMesh.vertexBuffer[i * 5]
            positionBuffer!![vertexMap[i] * 3 + 1] = faceMesh.vertexBuffer[i * 5 + 1]
            positionBuffer!![vertexMap[i] * 3 + 2] = faceMesh.vertexBuffer[i * 5 + 2]
        }

        // The whole array replaces the primitive's position attribute each frame; FloatBuffer.wrap
        // shares the array rather than copying it.
        primitive!!.vertexBuffer.setBufferAt(engine, primitive!!.positionBufferIndex, FloatBuffer.wrap(positionBuffer!!))
    }

    /**
     * Sets the Filament render priority of the kept node's renderable; does nothing before a
     * successful initFromGltf.
     */
    fun setPriority(priority: Int) {
        val renderableManager = engine.renderableManager
        if (node == null) {
            return
        }

        renderableManager.setPriority(renderableManager.getInstance(node!!.entity), priority)
    }
}
