// Stand-in for ML Kit's FaceDetector: the face comes from contours.txt in the camera input folder ("NAME x y x y ..." lines, image pixels).
package com.google.mlkit.vision.face

import android.graphics.PointF
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.ar.core.CameraInput
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

class FaceDetector internal constructor(private val options: FaceDetectorOptions) : Closeable {
    // One face when contours.txt is given and its points lie inside the image; none otherwise.
    fun process(image: InputImage): Task<List<Face>> = try {
        val lines = CameraInput.file("contours.txt")?.readLines()?.map { it.trim() }?.filter { it.isNotEmpty() }
        val contours = lines?.mapNotNull { line ->
            val parts = line.split(Regex("\\s+"))
            val type = FaceContour.TYPES[parts[0]] ?: return@mapNotNull null
            val xy = parts.drop(1).map { it.toFloat() }
            require(xy.size % 2 == 0) { "Odd coordinate count for ${parts[0]}" }
            FaceContour(type, xy.chunked(2) { PointF(it[0], it[1]) })
        }
        val w = image.bitmap.width
        val h = image.bitmap.height
        val inView = contours != null && contours.all { c -> c.points.all { it.x in 0f..w.toFloat() && it.y in 0f..h.toFloat() } }
        val faces = if (inView) {
            listOf(Face(if (options.contourMode == FaceDetectorOptions.CONTOUR_MODE_ALL) contours!! else emptyList()))
        } else {
            emptyList()
        }
        Tasks.forResult(faces)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    override fun close() {}
}
