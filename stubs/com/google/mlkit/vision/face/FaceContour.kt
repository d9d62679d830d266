// Stand-in for ML Kit's FaceContour: one named contour, its points in image pixels.
package com.google.mlkit.vision.face

import android.graphics.PointF

class FaceContour internal constructor(val faceContourType: Int, val points: List<PointF>) {
    companion object {
        const val RIGHT_EYE = 7

        // Names as written in contours.txt.
        internal val TYPES = mapOf("RIGHT_EYE" to RIGHT_EYE)
    }
}
