package com.miderix.thebrowapp.ui.face_analysis

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import java.io.File
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * A synthetic face 0.15 m in front of the front camera, as the stand-ins read it: a 344 px photo with two dark brows,
 * the 468-vertex mesh, the centre pose (turned [tilt] degrees about the view axis) and ML Kit's RIGHT_EYE contour.
 * Everything is laid out in the pixels of the upright face; the right brow and eye sit on the image's right, as in the mirrored selfie.
 */
class FaceInput(
    private val rightBrow: List<RectF> = listOf(RectF(190f, 106f, 275f, 117f)),
    private val leftBrow: List<RectF> = rightBrow.map { RectF(SIZE - it.right, it.top, SIZE - it.left, it.bottom) },
    private val browColor: Int = Color.rgb(60, 42, 36),
    private val tilt: Double = 0.0
) {
    companion object {
        const val SIZE = 344
        private const val DEPTH = 0.15f
        private val F = (1 / tan(Math.toRadians(30.0))).toFloat()
        // Pixels per metre on the face's plane
        private val K = F / DEPTH * SIZE / 2
        val view = FloatArray(16).apply { for (i in 0..3) this[i * 5] = 1f }
        val projection = FloatArray(16).apply { this[0] = F; this[5] = F; this[10] = -100.1f / 99.9f; this[11] = -1f; this[14] = -20f / 99.9f }
        // Upright pixels of the vertices the app reads: nose tip, philtrum, lower lash lines, eyes, nostrils, forehead
        private val points = mapOf(1 to (172f to 187f), 164 to (172f to 209f), 25 to (224f to 160f), 255 to (120f to 160f),
            159 to (214f to 148f), 386 to (130f to 148f), 98 to (190f to 190f), 237 to (182f to 192f), 285 to (200f to 95f))
        const val IRIS_X = 214f
        const val IRIS_Y = 150f
    }

    private val q = floatArrayOf(0f, 0f, sin(Math.toRadians(tilt / 2)).toFloat(), cos(Math.toRadians(tilt / 2)).toFloat())
    val mesh = FloatArray(1404).also { m -> points.forEach { (i, p) -> m[3 * i] = (p.first - SIZE / 2) / K; m[3 * i + 1] = (SIZE / 2 - p.second) / K } }
    val pose = floatArrayOf(0f, 0f, -DEPTH) + q

    fun photo(): Bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888).also {
        val canvas = Canvas(it)
        canvas.drawColor(Color.rgb(226, 188, 164))
        canvas.rotate(-tilt.toFloat(), SIZE / 2f, SIZE / 2f)
        val paint = Paint().apply { color = browColor }
        (rightBrow + leftBrow).forEach { r -> canvas.drawRect(r, paint) }
    }

    /** The extras FaceAnalysisViewModel hands to AnalyzeImage. */
    fun extras(intent: Intent): Intent = intent.putExtra("mesh_vertices", mesh).putExtra("pose_translation", pose.copyOfRange(0, 3))
        .putExtra("pose_quaternion", q).putExtra("projection_matrix", projection).putExtra("view_matrix", view)

    /** Writes the camera input folder: photo, mesh, pose, matrices and the RIGHT_EYE contour of the upright 344 px image. */
    fun writeTo(dir: File): File {
        dir.mkdirs()
        File(dir, "photo.png").outputStream().use { photo().compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(dir, "mesh.txt").writeText(mesh.joinToString(" "))
        File(dir, "pose.txt").writeText(pose.joinToString(" "))
        File(dir, "camera.txt").writeText((view + projection).joinToString(" "))
        val eye = (0 until 16).joinToString(" ") { i -> "${IRIS_X + 12 * cos(i * Math.PI / 8)} ${IRIS_Y + 5 * sin(i * Math.PI / 8)}" }
        File(dir, "contours.txt").writeText("RIGHT_EYE $eye\n")
        return dir
    }
}
