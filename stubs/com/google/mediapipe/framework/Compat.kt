// Stand-in for MediaPipe's Compat: the native handle of the EGL context current on this thread.
package com.google.mediapipe.framework

import android.opengl.EGL14

object Compat {
    @JvmStatic
    fun getCurrentNativeEGLContext(): Long = EGL14.eglGetCurrentContext()?.nativeHandle ?: 0L
}
