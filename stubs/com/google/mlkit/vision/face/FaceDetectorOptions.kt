// Stand-in for ML Kit's FaceDetectorOptions: the modes the callers set.
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor(internal val contourMode: Int) {
    class Builder {
        private var contourMode = CONTOUR_MODE_NONE

        /**
         * The mode is ignored here, unlike ML Kit, which stores it.
         */
        fun setPerformanceMode(performanceMode: Int): Builder = this
        fun setContourMode(contourMode: Int): Builder = apply { this.contourMode = contourMode }
        fun build(): FaceDetectorOptions = FaceDetectorOptions(contourMode)
    }

    companion object {
        const val PERFORMANCE_MODE_ACCURATE = 2
        const val CONTOUR_MODE_NONE = 1
        const val CONTOUR_MODE_ALL = 2
    }
}
