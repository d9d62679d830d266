/*
 * createOnGlThread must run first, on the thread whose GL context is current: it creates the
 * external texture, the quad buffers and the shader program. draw is then called once per frame
 * with the current ARCore frame. It refreshes the texture coordinates only when the frame reports
 * a geometry change and draws the quad with depth testing and depth writes off. It then turns both
 * back on for whatever is drawn next.
 */
package com.miderix.thebrowapp.common.rendering

import android.content.Context
import android.opengl.GLES11Ext
import android.opengl.GLES20
import com.google.ar.core.Frame
import java.io.IOException
import java.nio.FloatBuffer

/**
 * Draws the camera image as the background: ARCore writes each camera frame into the external
 * texture [textureId], which is drawn on a full-screen quad.
 */
class BackgroundRenderer {

    private lateinit var quadCoords: FloatBuffer
    private lateinit var quadTexCoords: FloatBuffer
    /**
     * Starts as a copy of the plain coordinates and is rewritten only when the display geometry
     * changes, so a draw before any change still has valid coordinates.
     */
    private lateinit var quadTexCoordsTransformed: FloatBuffer
    private var program = 0
    private var positionParam = 0
    private var texCoordParam = 0

    /**
     * Stays -1 until createOnGlThread has run.
     */
    var textureId = -1
        private set

    @Throws(IOException::class)
    fun createOnGlThread(context: Context) {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        textureId = textures[0]
        // Camera images arrive as external OES textures, which the shader reads through
        // samplerExternalOES.
        val target = GLES11Ext.GL_TEXTURE_EXTERNAL_OES
        GLES20.glBindTexture(target, textureId)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        // External textures take no mipmaps, so plain linear filtering is used.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)

        quadCoords = ShaderUtil.floatBuffer(QUAD_COORDS)
        quadTexCoords = ShaderUtil.floatBuffer(QUAD_TEX_COORDS)
        // A separate buffer keeps the untransformed coordinates intact as the input for every
        // later transform.
        quadTexCoordsTransformed = ShaderUtil.floatBuffer(QUAD_TEX_COORDS)

        program = ShaderUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER)
        positionParam = GLES20.glGetAttribLocation(program, "a_Position")
        texCoordParam = GLES20.glGetAttribLocation(program, "a_TexCoord")
    }

    fun draw(frame: Frame) {
        // The texture coordinates follow the display rotation and the camera image's aspect.
        if (frame.hasDisplayGeometryChanged()) {
            // Reads the plain coordinates and writes the rotated and cropped ones into the buffer
            // used for drawing.
            frame.transformDisplayUvCoords(quadTexCoords, quadTexCoordsTransformed)
        }

        // The background must not hide anything drawn after it.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glDepthMask(false)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glUseProgram(program)
        // Two tightly packed floats per vertex, in clip space.
        GLES20.glVertexAttribPointer(positionParam, 2, GLES20.GL_FLOAT, false, 0, quadCoords)
        GLES20.glVertexAttribPointer(texCoordParam, 2, GLES20.GL_FLOAT, false, 0, quadTexCoordsTransformed)
        GLES20.glEnableVertexAttribArray(positionParam)
        GLES20.glEnableVertexAttribArray(texCoordParam)
        // Four strip vertices form two triangles covering clip space from -1 to 1.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(positionParam)
        GLES20.glDisableVertexAttribArray(texCoordParam)
        // Restores the state that later renderers rely on.
        GLES20.glDepthMask(true)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
    }

    companion object {
        /**
         * Vertex order is bottom-left, top-left, bottom-right, top-right.
         */
        private val QUAD_COORDS = floatArrayOf(-1f, -1f, -1f, 1f, 1f, -1f, 1f, 1f)
        /**
         * v runs downward here: the bottom-left corner gets (0, 1), because image rows start at
         * the top.
         */
        private val QUAD_TEX_COORDS = floatArrayOf(0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f)

        private const val VERTEX_SHADER = """
            attribute vec4 a_Position;
            attribute vec2 a_TexCoord;
            varying vec2 v_TexCoord;
            void main() {
                gl_Position = a_Position;
                v_TexCoord = a_TexCoord;
            }"""

        private const val FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 v_TexCoord;
            uniform samplerExternalOES sTexture;
            void main() {
                gl_FragColor = texture2D(sTexture, v_TexCoord);
            }"""
    }
}
