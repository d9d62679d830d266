/*
 * Sets up and tears down an OpenGL ES 3 context on the default EGL display, and allocates an
 * external OES texture. createEglContext leaves its new context current on the calling thread, so
 * createExternalTextureId only works on a thread where such a context is current.
 * destroyEglContext later releases that context and the pbuffer surface bound with it.
 */
package com.pelvalia.facecakemanager

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLExt
import android.opengl.GLES11Ext
import android.opengl.GLES30

fun createEglContext(): EGLContext {
    val eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    EGL14.eglInitialize(eglDisplay, null, 0, null, 0)

    val attr = intArrayOf(
        EGL14.EGL_RENDERABLE_TYPE,
        EGLExt.EGL_OPENGL_ES3_BIT_KHR,
        EGL14.EGL_NONE
    )

    // Room for one config only, so eglChooseConfig fills at most one slot, and that first match is
    // used for both the context and the surface.
    val configs = arrayOfNulls<EGLConfig>(1)
    EGL14.eglChooseConfig(eglDisplay, attr, 0, configs, 0, configs.size, intArrayOf(0), 0)

    // EGL_NO_CONTEXT as the share context means no other context can see textures or buffers made
    // in this one.
    val eglContext = EGL14.eglCreateContext(
        eglDisplay,
        configs[0],
        EGL14.EGL_NO_CONTEXT,
        intArrayOf(
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
            EGL14.EGL_NONE
        ),
        0
    )
    // A 1x1 pbuffer surface is enough to make the context current
    val eglSurface = EGL14.eglCreatePbufferSurface(
        eglDisplay,
        configs[0],
        intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE),
        0
    )
    // On failure the surface and context are destroyed before throwing, but the display stays
    // initialized.
    if (EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
        return eglContext
    } else {
        EGL14.eglDestroySurface(eglDisplay, eglSurface)
        EGL14.eglDestroyContext(eglDisplay, eglContext)
        throw RuntimeException("Failed to create egl context")
    }
}

fun createExternalTextureId(): Int {
    val external_oes_id = intArrayOf(0)
    GLES30.glGenTextures(1, external_oes_id, 0)
    val id = external_oes_id.first()
    // The first bind fixes the texture's target as GL_TEXTURE_EXTERNAL_OES, and it leaves the
    // texture bound on return.
    GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, id)
    return id
}

/**
 * Looks up the same default display that createEglContext uses. If the context is still current on
 * this thread, it is released first and its pbuffer surface destroyed with it.
 */
fun destroyEglContext(context: EGLContext): Boolean {
    val eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    if (EGL14.eglGetCurrentContext() == context) {
        val eglSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW)
        // Releasing the context before destroying the surface lets EGL free it at once, instead of
        // waiting until it is no longer current.
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroySurface(eglDisplay, eglSurface)
    }
    return EGL14.eglDestroyContext(eglDisplay, context)
}
