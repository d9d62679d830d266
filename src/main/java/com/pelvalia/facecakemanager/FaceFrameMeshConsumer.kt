/*
 * Callback that receives each processed camera frame with its face mesh, or null when no face is
 * found.
 */
package com.pelvalia.facecakemanager

import com.google.mediapipe.framework.TextureFrame

interface FaceFrameMeshConsumer {
    fun onNewFrameAndMaybeMesh(frame: TextureFrame, faceMesh: RecognizedFaceMesh?);
}
