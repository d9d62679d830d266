package com.pelvalia.facecakemanager.faceeffect

import com.pelvalia.facecakemanager.RecognizedFaceMesh
import com.google.android.filament.Scene

/**
 * Entities added in onBeforeRender are removed in destroy, so both should receive the same scene.
 */
interface FaceEffect {
    // onNewFrameAndMaybeMesh is called once before each frame.
    // frame contains the new background image for this frame.
    // faceMesh contains the landmarks for a recognized face.
    // It's null if no face is found.
    fun onNewFrameAndMaybeMesh(frame: BackgroundImageFrame, faceMesh: RecognizedFaceMesh?)

    // onBeforeRender is called between onNewFrameAndMaybeMesh and filamentView.render.
    // It's a chance to add/remove entities to the scene.
    fun onBeforeRender(scene: Scene)

    // destroy is called when the FaceEffect is no longer needed.
    // If FaceEffect owns Filament resources it should free them here.
    fun destroy(scene: Scene)
}
