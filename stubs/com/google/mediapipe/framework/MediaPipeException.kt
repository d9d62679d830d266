// Stand-in for MediaPipe's MediaPipeException.
package com.google.mediapipe.framework

class MediaPipeException(message: String) : RuntimeException(message)
