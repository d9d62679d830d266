// Stand-in for MediaPipe's LandmarkProto: normalized image landmarks (x, y in 0..1 of the frame).
package com.google.mediapipe.formats.proto

import com.google.mediapipe.framework.Parser

class LandmarkProto private constructor() {
    class NormalizedLandmark(val x: Float, val y: Float)

    class NormalizedLandmarkList(private val landmarks: List<NormalizedLandmark>) {
        val landmarkCount: Int
            get() = landmarks.size

        fun getLandmark(index: Int) = landmarks[index]

        companion object {
            @JvmStatic
            fun parser() = Parser(NormalizedLandmarkList::class.java)
        }
    }
}
