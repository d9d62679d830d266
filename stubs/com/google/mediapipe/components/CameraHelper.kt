// Stand-in for MediaPipe's CameraHelper: camera facing and the started-camera callback.
package com.google.mediapipe.components

import android.graphics.SurfaceTexture

abstract class CameraHelper {
    enum class CameraFacing { FRONT }

    fun interface OnCameraStartedListener {
        fun onCameraStarted(surfaceTexture: SurfaceTexture?)
    }

    protected var startedListener: OnCameraStartedListener? = null

    fun setOnCameraStartedListener(listener: OnCameraStartedListener?) {
        startedListener = listener
    }
}
