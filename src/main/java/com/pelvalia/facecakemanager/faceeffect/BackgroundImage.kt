package com.pelvalia.facecakemanager.faceeffect

import android.opengl.EGLContext
import android.opengl.GLES30
import com.google.android.filament.Texture
import com.google.mediapipe.framework.TextureFrame
import java.nio.ByteBuffer
import java.nio.IntBuffer

/** A single camera frame image suitable for drawing with Filament. */
class BackgroundImage(val eglContext: EGLContext) {
    private val frameBuffer = IntBuffer.allocate(1)

    private var imageBuffer: ByteBuffer? = null

    init {
        // Needs a current GL context on this thread; the framebuffer name is kept in
        // frameBuffer[0].
        GLES30.glGenFramebuffers(1, frameBuffer)
    }

    /** Copies the contents of the camera texture frame into a ByteBuffer. */
    fun readBackFrame(frame: TextureFrame): BackgroundImageFrame {
        /* Filament specifies texture data with a pack alignment of 4 only. If our image dimensions
           are not a multiple of 4, we need to round the stride up.
        */
        val packAlignment = 4
        // With 4 bytes per RGBA pixel the rounding leaves stride at width*4; e.g. width 640 gives
        // 2560, and 480 rows need 1,228,800 bytes.
        val stride = (frame.width * 4 + packAlignment - 1) / packAlignment * packAlignment
        val bufferCapacity = stride * frame.height

        // check if we need to reallocate or create the image buffer
        if (imageBuffer != null) {
            // The buffer is reused across frames, so a returned frame's pixels are overwritten by
            // the next read.
            if (imageBuffer!!.capacity() != bufferCapacity) {
                // reallocate buffer if the resolution has changed
                imageBuffer = ByteBuffer.allocateDirect(bufferCapacity)
            }
        } else {
            imageBuffer = ByteBuffer.allocateDirect(bufferCapacity)
        }

        GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, frameBuffer[0])
        GLES30.glFramebufferTexture2D(
            GLES30.GL_READ_FRAMEBUFFER,
            GLES30.GL_COLOR_ATTACHMENT0,
            GLES30.GL_TEXTURE_2D,
            frame.textureName,
            0,
        )
        // Reads from the framebuffer bound above; GL's default pack alignment of 4 matches the
        // stride.
        GLES30.glReadPixels(
            0,
            0,
            frame.width,
            frame.height,
            GLES30.GL_RGBA,
            GLES30.GL_UNSIGNED_BYTE,
            imageBuffer,
        )
        // Detach the texture so the framebuffer keeps no reference to the camera texture between
        // frames.
        GLES30.glFramebufferTexture2D(
            GLES30.GL_READ_FRAMEBUFFER,
            GLES30.GL_COLOR_ATTACHMENT0,
            GLES30.GL_TEXTURE_2D,
            0,
            0,
        )

        // glGetError can also report errors left by earlier GL calls, not only these.
        val error = GLES30.glGetError()
        if (error != GLES30.GL_NO_ERROR) {
            throw RuntimeException(error.toString())
        }

        // The descriptor alignment of 4 must match the stride computed above.
        return BackgroundImageFrame(frame.width, frame.height, imageBuffer!!,
            Texture.PixelBufferDescriptor(
                imageBuffer!!,
                Texture.Format.RGBA,
                Texture.Type.UBYTE,
                packAlignment
            ))
    }

    /** If this class is destroyed, we must release any allocated OpenGL resources. */
    fun destroy() {
        // Must run with the same GL context current that created the framebuffer.
        GLES30.glDeleteFramebuffers(1, frameBuffer)
    }
}
