// Stand-in for ML Kit's Face: a detected face and its contours.
package com.google.mlkit.vision.face

class Face internal constructor(private val contours: List<FaceContour>) {
    fun getContour(contourType: Int): FaceContour? = contours.firstOrNull { it.faceContourType == contourType }
}
