/*
 * Combines two face effects: an eyebrow mapped to face vertices and an optional skin patch. Every
 * FaceEffect callback is forwarded to both, eyebrow first. initFromGltf loads both from glTF
 * resources, giving the eyebrow priority 5 and the skin patch priority 4, and it can throw
 * IOException from either load.
 */
package com.pelvalia.facecakemanager.faceeffect

import android.content.Context
import com.pelvalia.facecakemanager.RecognizedFaceMesh
import com.pelvalia.facecakemanager.gltf.GltfResource
import com.pelvalia.facecakemanager.gltf.UbershaderLoader
import com.google.android.filament.Engine
import com.google.android.filament.Scene
import java.io.IOException

private const val TAG = "EyebrowEffect"

class EyebrowFaceEffect(engine: Engine, context: Context) : FaceEffect {
    /**
     * Both sub-effects are built up front, so skinPatch still receives every frame, render and
     * destroy callback even when initFromGltf got no skin patch resource.
     */
    private val eyebrow: VertexMappedFaceEffect = VertexMappedFaceEffect(engine)
    private val skinPatch: SkinPatchFaceEffect = SkinPatchFaceEffect(engine, context)
    @Throws(IOException::class)
    fun initFromGltf(shaderLoader: UbershaderLoader, gltfResource: GltfResource, skinPatchResource: GltfResource?) {
        eyebrow.initFromGltf(shaderLoader, gltfResource)
        eyebrow.setPriority(5)
        if(skinPatchResource!=null) {
            skinPatch.initFromGltf(shaderLoader, skinPatchResource)
            skinPatch.setPriority(4)
        }
    }

    override fun onNewFrameAndMaybeMesh(frame: BackgroundImageFrame, faceMesh: RecognizedFaceMesh?) {
        eyebrow.onNewFrameAndMaybeMesh(frame, faceMesh)
        skinPatch.onNewFrameAndMaybeMesh(frame, faceMesh)
    }

    override fun onBeforeRender(scene: Scene) {
        eyebrow.onBeforeRender(scene)
        skinPatch.onBeforeRender(scene)
    }

    override fun destroy(scene: Scene) {
        eyebrow.destroy(scene)
        skinPatch.destroy(scene)
    }
}
