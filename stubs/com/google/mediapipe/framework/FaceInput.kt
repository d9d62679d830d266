// Stand-in for the face-mesh model: reads the face from the camera input folder named by the system
// property thebrowapp.camera.input (mesh.txt: 468 face-local vertices as 1404 floats; pose.txt: tx ty tz
// qx qy qz qw, camera space looking down -z). Builds the face geometry (uvs from the mesh extent,
// triangles by Delaunay triangulation of x, y) and the landmarks projected with a 63 degree vertical
// field of view. No input, no face.
package com.google.mediapipe.framework

import com.google.mediapipe.formats.proto.LandmarkProto
import com.google.mediapipe.modules.facegeometry.FaceGeometryProto
import java.io.File

internal object FaceInput {
    const val PROPERTY = "thebrowapp.camera.input"
    private const val VERTICES = 468
    private const val VERTICAL_FOV_DEGREES = 63.0

    private var lastMesh: FloatArray? = null
    private var lastTriangles = IntArray(0)

    fun file(name: String): File? = System.getProperty(PROPERTY)?.let { File(it, name) }?.takeIf { it.isFile }

    private val parsed = HashMap<String, Pair<Long, FloatArray>>()

    // Parsed again only when the file changes.
    private fun floats(name: String): FloatArray? {
        val file = file(name) ?: return null
        val stamp = file.lastModified() * 31 + file.length()
        parsed[file.path]?.takeIf { it.first == stamp }?.let { return it.second }
        val values = file.readText().trim().split(Regex("\\s+")).mapNotNull { it.toFloatOrNull() }.toFloatArray()
        parsed[file.path] = Pair(stamp, values)
        return values
    }

    /**
     * Unlike MediaPipe's face-mesh model, which finds the face in the frame's pixels, the face
     * here comes only from mesh.txt and pose.txt; width and height serve only to project the
     * landmarks.
     */
    @Synchronized
    fun face(width: Int, height: Int): Face? {
        val mesh = floats("mesh.txt")?.takeIf { it.size == VERTICES * 3 } ?: return null
        val pose = floats("pose.txt")?.takeIf { it.size == 7 } ?: return null
        val m = poseMatrix(pose)
        val xs = FloatArray(VERTICES) { mesh[it * 3] }
        val ys = FloatArray(VERTICES) { mesh[it * 3 + 1] }
        val (minX, maxX) = Pair(xs.minOrNull()!!, xs.maxOrNull()!!)
        val (minY, maxY) = Pair(ys.minOrNull()!!, ys.maxOrNull()!!)
        val vertices = FloatArray(VERTICES * 5)
        val landmarks = ArrayList<LandmarkProto.NormalizedLandmark>(VERTICES)
        val tanHalf = Math.tan(Math.toRadians(VERTICAL_FOV_DEGREES) / 2.0)
        val aspect = if (height > 0) width.toDouble() / height else 1.0
        for (i in 0 until VERTICES) {
            val (x, y, z) = Triple(mesh[i * 3], mesh[i * 3 + 1], mesh[i * 3 + 2])
            vertices[i * 5] = x
            vertices[i * 5 + 1] = y
            vertices[i * 5 + 2] = z
            // The u, v values are spread over the mesh's x, y extent, unlike MediaPipe's face
            // geometry, which takes them from its canonical face model.
            vertices[i * 5 + 3] = if (maxX > minX) (x - minX) / (maxX - minX) else 0.5f
            vertices[i * 5 + 4] = if (maxY > minY) 1f - (y - minY) / (maxY - minY) else 0.5f
            // Camera space, then normalized image coordinates with y pointing down.
            val cx = m[0] * x + m[4] * y + m[8] * z + m[12]
            val cy = m[1] * x + m[5] * y + m[9] * z + m[13]
            val cz = m[2] * x + m[6] * y + m[10] * z + m[14]
            val depth = if (cz < -1e-6f) -cz.toDouble() else 1e-6
            landmarks.add(LandmarkProto.NormalizedLandmark(
                (0.5 + 0.5 * cx / (depth * tanHalf * aspect)).toFloat(),
                (0.5 - 0.5 * cy / (depth * tanHalf)).toFloat()))
        }
        // Triangles are rebuilt by triangulation whenever the mesh changes, unlike MediaPipe's
        // face geometry, which gives every face the same index buffer from its canonical model.
        if (!mesh.contentEquals(lastMesh)) {
            lastMesh = mesh
            lastTriangles = delaunay(xs, ys)
        }
        val geometry = FaceGeometryProto.FaceGeometry(FaceGeometryProto.Mesh3d(vertices, lastTriangles), FaceGeometryProto.MatrixData(m))
        return Face(geometry, LandmarkProto.NormalizedLandmarkList(landmarks))
    }

    // Column-major rigid transform from translation and unit quaternion.
    private fun poseMatrix(p: FloatArray): FloatArray {
        val (tx, ty, tz) = Triple(p[0], p[1], p[2])
        val l = Math.sqrt((p[3] * p[3] + p[4] * p[4] + p[5] * p[5] + p[6] * p[6]).toDouble()).toFloat().takeIf { it > 0f } ?: 1f
        val (x, y, z, w) = listOf(p[3] / l, p[4] / l, p[5] / l, p[6] / l)
        return floatArrayOf(
            1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w), 0f,
            2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w), 0f,
            2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y), 0f,
            tx, ty, tz, 1f)
    }

    // Bowyer-Watson triangulation; triangles are counter-clockwise in x, y.
    private fun delaunay(xs: FloatArray, ys: FloatArray): IntArray {
        val n = xs.size
        val px = DoubleArray(n + 3) { if (it < n) xs[it].toDouble() else 0.0 }
        val py = DoubleArray(n + 3) { if (it < n) ys[it].toDouble() else 0.0 }
        val cx = (xs.minOrNull()!! + xs.maxOrNull()!!) / 2.0
        val cy = (ys.minOrNull()!! + ys.maxOrNull()!!) / 2.0
        val r = 10.0 * (maxOf(xs.maxOrNull()!! - xs.minOrNull()!!, ys.maxOrNull()!! - ys.minOrNull()!!) + 1.0)
        px[n] = cx - 2 * r; py[n] = cy - r
        px[n + 1] = cx + 2 * r; py[n + 1] = cy - r
        px[n + 2] = cx; py[n + 2] = cy + 2 * r
        var triangles = mutableListOf(intArrayOf(n, n + 1, n + 2))
        fun inCircle(t: IntArray, x: Double, y: Double): Boolean {
            val (ax, ay) = Pair(px[t[0]] - x, py[t[0]] - y)
            val (bx, by) = Pair(px[t[1]] - x, py[t[1]] - y)
            val (qx, qy) = Pair(px[t[2]] - x, py[t[2]] - y)
            return (ax * ax + ay * ay) * (bx * qy - qx * by) - (bx * bx + by * by) * (ax * qy - qx * ay) +
                (qx * qx + qy * qy) * (ax * by - bx * ay) > 0
        }
        for (i in 0 until n) {
            val bad = triangles.filter { inCircle(it, px[i], py[i]) }
            val edges = HashMap<Long, IntArray>()
            for (t in bad) for (k in 0..2) {
                val (a, b) = Pair(t[k], t[(k + 1) % 3])
                val key = minOf(a, b).toLong() * (n + 3) + maxOf(a, b)
                if (edges.remove(key) == null) edges[key] = intArrayOf(a, b)
            }
            triangles = triangles.filter { t -> bad.none { it === t } }.toMutableList()
            for (e in edges.values) triangles.add(intArrayOf(e[0], e[1], i))
        }
        return triangles.filter { t -> t.all { it < n } }.flatMap { t -> t.asList() }.toIntArray()
    }
}
