// Stand-in for MediaPipe's TextureFrame: a GPU frame that must be released when done.
package com.google.mediapipe.framework

interface TextureFrame {
    val textureName: Int
    val width: Int
    val height: Int
    val timestamp: Long
    fun release()
}
