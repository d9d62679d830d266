// Stand-in for ARCore's Pose: a rigid transform (translation + unit quaternion qx qy qz qw), with the real math.
package com.google.ar.core

// Nullable like the Java original's parameters; a null array throws NullPointerException.
class Pose(translation: FloatArray?, rotation: FloatArray?) {
    private val t = translation!!.copyOf(3)
    private val q = rotation!!.copyOf(4)

    fun tx(): Float = t[0]
    fun ty(): Float = t[1]
    fun tz(): Float = t[2]
    fun qx(): Float = q[0]
    fun qy(): Float = q[1]
    fun qz(): Float = q[2]
    fun qw(): Float = q[3]

    val translation: FloatArray
        get() = t.copyOf()

    val rotationQuaternion: FloatArray
        get() = q.copyOf()

    fun rotateVector(v: FloatArray): FloatArray {
        val (x, y, z, w) = q
        // v' = v + 2w(u x v) + 2u x (u x v), u = (x, y, z)
        val cx = y * v[2] - z * v[1]
        val cy = z * v[0] - x * v[2]
        val cz = x * v[1] - y * v[0]
        return floatArrayOf(
            v[0] + 2 * (w * cx + y * cz - z * cy),
            v[1] + 2 * (w * cy + z * cx - x * cz),
            v[2] + 2 * (w * cz + x * cy - y * cx)
        )
    }

    fun transformPoint(point: FloatArray): FloatArray =
        rotateVector(point).also { for (i in 0..2) it[i] += t[i] }

    // this * rhs: rhs applied first, then this.
    fun compose(rhs: Pose): Pose {
        val (x1, y1, z1, w1) = q
        val (x2, y2, z2, w2) = rhs.q
        return Pose(
            transformPoint(rhs.t),
            floatArrayOf(
                w1 * x2 + x1 * w2 + y1 * z2 - z1 * y2,
                w1 * y2 - x1 * z2 + y1 * w2 + z1 * x2,
                w1 * z2 + x1 * y2 - y1 * x2 + z1 * w2,
                w1 * w2 - x1 * x2 - y1 * y2 - z1 * z2
            )
        )
    }

    // Column-major 4x4 matrix, as OpenGL takes it.
    fun toMatrix(dest: FloatArray, offset: Int) {
        val (x, y, z, w) = q
        val m = floatArrayOf(
            1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w), 0f,
            2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w), 0f,
            2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y), 0f,
            t[0], t[1], t[2], 1f
        )
        m.copyInto(dest, offset)
    }

    companion object {
        @JvmStatic
        fun makeTranslation(translation: FloatArray): Pose =
            Pose(translation, floatArrayOf(0f, 0f, 0f, 1f))
    }
}
