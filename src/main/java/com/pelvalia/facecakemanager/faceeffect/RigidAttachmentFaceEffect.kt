/*
 * Places a glTF model with a fixed model matrix in a Filament scene and ignores face meshes.
 * initFromGltf loads the asset and sets the first node's transform. onBeforeRender adds the
 * entities on its first call after init, and destroy removes them and frees the asset.
 */
package com.pelvalia.facecakemanager.faceeffect

import android.util.Log
import com.pelvalia.facecakemanager.RecognizedFaceMesh
import com.pelvalia.facecakemanager.gltf.GltfAsset
import com.pelvalia.facecakemanager.gltf.GltfResource
import com.pelvalia.facecakemanager.gltf.UbershaderLoader
import com.google.android.filament.Engine
import com.google.android.filament.Scene
import java.io.IOException

private const val TAG = "RigidAttatchment"

// A FaceEffect for placing objects with a given model matrix.
open class RigidAttachmentFaceEffect(protected val engine: Engine) : FaceEffect {
    protected var gltfAsset: GltfAsset? = null
    /**
     * Records whether the current asset's entities are already in the scene, so onBeforeRender
     * adds them only once per init.
     */
    private var entitiesAddedToScene = false

    /** Initializes the objects to be rendered. Call before first frame render only. */
    @Throws(IOException::class)
    open fun initFromGltf(shaderLoader: UbershaderLoader, gltfResource: GltfResource, modelMatrix: FloatArray) {
        val tmpAsset = GltfAsset(shaderLoader, gltfResource)
        // An asset with no entities is destroyed at once, and any previously loaded asset stays in
        // place.
        if (tmpAsset.entities().isEmpty()) {
            Log.w(TAG, "GltfAsset has no entities")
            tmpAsset.destroy(engine)
            return
        }
        with(engine.transformManager) {
            val transformInstance = getInstance(tmpAsset.nodes[0].entity)
            setTransform(transformInstance, modelMatrix)
        }
        gltfAsset = tmpAsset
        // Resetting the flag makes the next onBeforeRender add the new asset's entities.
        entitiesAddedToScene = false
    }

    override fun onNewFrameAndMaybeMesh(
        frame: BackgroundImageFrame,
        faceMesh: RecognizedFaceMesh?,
    ) {
        // no-op
    }

    override fun onBeforeRender(scene: Scene) {
        gltfAsset?.run {
            if (!entitiesAddedToScene) {
                scene.addEntities(entities())
                entitiesAddedToScene = true
            }
        }
    }

    override fun destroy(scene: Scene) {
        gltfAsset?.run {
            scene.removeEntities(entities())
            destroy(engine)
            gltfAsset = null
        }
    }
}
