// Stand-in for MediaPipe's TextureFrameConsumer.
package com.google.mediapipe.components

import com.google.mediapipe.framework.TextureFrame

interface TextureFrameConsumer {
    fun onNewFrame(frame: TextureFrame)
}
