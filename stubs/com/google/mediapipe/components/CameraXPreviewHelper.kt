// Stand-in for MediaPipe's CameraXPreviewHelper: "opens" the camera on the main thread and hands out a
// SurfaceTexture sized like the camera input's photo.png (480x640 without one).
package com.google.mediapipe.components

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.util.Size
import com.google.mediapipe.framework.FaceInput

class CameraXPreviewHelper : CameraHelper() {
    var frameSize: Size = Size(480, 640)
        private set
    var isCameraRotated = false
        private set

    fun startCamera(activity: Activity, cameraFacing: CameraFacing, surfaceTexture: SurfaceTexture?) {
        FaceInput.file("photo.png")?.let { photo ->
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(photo.path, options)
            if (options.outWidth > 0 && options.outHeight > 0) frameSize = Size(options.outWidth, options.outHeight)
        }
        val texture = surfaceTexture ?: SurfaceTexture(0)
        Handler(Looper.getMainLooper()).post { startedListener?.onCameraStarted(texture) }
    }
}
