package com.miderix.thebrowapp.common.rendering

import android.graphics.Bitmap
import android.graphics.Color
import android.opengl.GLES20
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGLES20
import java.io.File
import java.lang.reflect.Proxy
import java.nio.Buffer
import java.nio.FloatBuffer
import java.nio.IntBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Test shadow of GLES20 that records what the renderers draw: a guide line by the x of its start (and
 * its two ends in [lineEnds]), an eyebrow model by the x of its position; glReadPixels returns a frame red in its lower half, blue above.
 */
@Implements(GLES20::class)
class GlRecorder : ShadowGLES20() {
    companion object {
        val lines = mutableListOf<Float>()
        val lineEnds = mutableListOf<FloatArray>()
        val models = mutableListOf<Float>()
        private val uniforms = HashMap<Int, FloatArray>()
        private var verts = FloatArray(3)
        val gl: GL10 = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
        val config = object : EGLConfig() {}

        fun clear() { lines.clear(); lineEnds.clear(); models.clear() }

        @JvmStatic @Implementation
        fun glGetUniformLocation(program: Int, name: String): Int = name.hashCode()

        @JvmStatic @Implementation
        fun glUniformMatrix4fv(location: Int, count: Int, transpose: Boolean, value: FloatArray, offset: Int) {
            uniforms[location] = value.copyOfRange(offset, offset + 16)
        }

        @JvmStatic @Implementation
        fun glVertexAttribPointer(indx: Int, size: Int, type: Int, normalized: Boolean, stride: Int, ptr: Buffer) {
            if (ptr is FloatBuffer) verts = FloatArray(ptr.remaining()).also { ptr.duplicate().get(it) }
        }

        @JvmStatic @Implementation
        fun glDrawArrays(mode: Int, first: Int, count: Int) {
            if (mode == GLES20.GL_LINES) { lines += verts[0]; lineEnds += verts.copyOf() }
        }

        @JvmStatic @Implementation
        fun glDrawElements(mode: Int, count: Int, type: Int, indices: Buffer) {
            models += uniforms.getValue("u_ModelView".hashCode())[12]
        }

        // GL rows start at the bottom; each int holds the bytes R, G, B, A (little-endian).
        @JvmStatic @Implementation
        fun glReadPixels(x: Int, y: Int, width: Int, height: Int, format: Int, type: Int, pixels: Buffer) {
            val out = pixels as IntBuffer
            for (row in 0 until height) for (col in 0 until width) {
                out.put(row * width + col, if (row < height / 2) 0xFF0000FF.toInt() else 0xFFFF0000.toInt())
            }
        }

        /**
         * Writes the stand-in camera's input: a grey photo, a mesh whose vertex i lies at x = i / 10000 m
         * (so a drawn x names its vertex; with [depth] also at z = i / 10000 m), and the face 0.4 m ahead,
         * turned by [turn] rad about x and y.
         */
        fun cameraInput(dir: File, turn: Double = 0.0, depth: Boolean = false): File {
            dir.mkdirs()
            File(dir, "photo.png").outputStream().use {
                Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            File(dir, "mesh.txt").writeText((0 until 468).joinToString(" ") { "${it / 10000f} 0 ${if (depth) it / 10000f else 0f}" })
            val s = Math.sin(turn / 2)
            val c = Math.cos(turn / 2)
            // Rotation about x, then y: q = qy * qx.
            File(dir, "pose.txt").writeText("0 0 -0.4 ${c * s} ${s * c} ${-s * s} ${c * c}")
            return dir
        }
    }
}
