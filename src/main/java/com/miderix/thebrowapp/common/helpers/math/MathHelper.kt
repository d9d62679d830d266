package com.miderix.thebrowapp.common.helpers.math

import android.opengl.Matrix
import com.miderix.thebrowapp.data.FaceRegion
import com.miderix.thebrowapp.data.getVertex
import com.google.ar.core.Pose
import org.opencv.core.Point
import java.nio.FloatBuffer

object MathHelper {

    fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    /**
     * Element-wise lerp; t outside 0..1 extrapolates past a or b.
     */
    fun lerp(a: FloatArray, b: FloatArray, t: Float): FloatArray = FloatArray(a.size) { lerp(a[it], b[it], t) }

    /**
     * The line through p1 and p2; a vertical line has an infinite slope.
     */
    fun getLineEquation(p1: Point, p2: Point): LineEquation = LineEquation((p2.y - p1.y) / (p2.x - p1.x))

    class LineEquation(val slope: Double)
}

/**
 * Projects the pose's translation through view and projection into pixels of a w×h image (y down).
 */
fun get2DCoords(pose: Pose, viewMatrix: FloatArray, projectionMatrix: FloatArray, w: Int, h: Int): Point {
    val viewProjection = FloatArray(16)
    Matrix.multiplyMM(viewProjection, 0, projectionMatrix, 0, viewMatrix, 0)
    val clip = FloatArray(4)
    Matrix.multiplyMV(clip, 0, viewProjection, 0, floatArrayOf(pose.tx(), pose.ty(), pose.tz(), 1f), 0)
    return Point((clip[0] / clip[3] + 1.0) / 2.0 * w, (1.0 - clip[1] / clip[3]) / 2.0 * h)
}

/**
 * Screen pixel of the mesh vertex of [faceRegion]; the vertex is moved from face space to world
 * space through the face [pose] first. A new Point is returned each time.
 */
fun getPointInScreen(
    pose: Pose,
    meshVertices: FloatBuffer,
    viewMatrix: FloatArray,
    projectionMatrix: FloatArray,
    w: Int,
    h: Int,
    faceRegion: FaceRegion
): Point = get2DCoords(
    Pose.makeTranslation(pose.transformPoint(meshVertices.getVertex(faceRegion.index))),
    viewMatrix, projectionMatrix, w, h
)
