/*
 * Compiles a program that draws in a single colour; createOnGlThread must run on the GL thread
 * first and ignores its context. Despite its name, setVerts draws the segment at once. Each call
 * builds the view-projection matrix, looks up the shader locations and uploads a new direct buffer
 * with the two endpoints. Depth state is left as the caller set it.
 */
package com.miderix.thebrowapp.common.rendering

import android.content.Context
import android.opengl.GLES20
import android.opengl.Matrix

/**
 * Draws single guide lines between two world-space points.
 */
class LineRenderer {

    private var program = 0
    /**
     * Scratch matrix refilled by every call.
     */
    private val viewProjection = FloatArray(16)

    @Suppress("UNUSED_PARAMETER")
    fun createOnGlThread(context: Context) {
        program = ShaderUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER)
    }

    /**
     * Draws the line from (x1, y1, z1) to (x2, y2, z2) right away with the given camera matrices.
     */
    fun setVerts(
        x1: Float, y1: Float, z1: Float,
        x2: Float, y2: Float, z2: Float,
        viewMatrix: FloatArray, projectionMatrix: FloatArray
    ) {
        // Projection times view, so points are first moved into view space and then projected.
        Matrix.multiplyMM(viewProjection, 0, projectionMatrix, 0, viewMatrix, 0)
        GLES20.glUseProgram(program)
        val positionParam = GLES20.glGetAttribLocation(program, "a_Position")
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_MVP"), 1, false, viewProjection, 0)
        // Opaque white.
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "u_Color"), 1, LINE_COLOR, 0)
        GLES20.glVertexAttribPointer(
            positionParam, 3, GLES20.GL_FLOAT, false, 0, ShaderUtil.floatBuffer(floatArrayOf(x1, y1, z1, x2, y2, z2))
        )
        GLES20.glEnableVertexAttribArray(positionParam)
        // Drivers clamp the width to the range they support.
        GLES20.glLineWidth(LINE_WIDTH)
        // GL_LINES with two vertices draws exactly one segment.
        GLES20.glDrawArrays(GLES20.GL_LINES, 0, 2)
        GLES20.glDisableVertexAttribArray(positionParam)
    }

    companion object {
        private val LINE_COLOR = floatArrayOf(1f, 1f, 1f, 1f)
        private const val LINE_WIDTH = 4f

        private const val VERTEX_SHADER = """
            uniform mat4 u_MVP;
            attribute vec4 a_Position;
            void main() {
                gl_Position = u_MVP * a_Position;
            }"""

        private const val FRAGMENT_SHADER = """
            precision mediump float;
            uniform vec4 u_Color;
            void main() {
                gl_FragColor = u_Color;
            }"""
    }
}
