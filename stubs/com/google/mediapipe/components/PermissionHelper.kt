// Stand-in for MediaPipe's PermissionHelper: checks and requests runtime permissions.
package com.google.mediapipe.components

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionHelper {
    private const val REQUEST_CODE = 0

    @JvmStatic
    fun permissionsGranted(activity: Activity, permissions: Array<String>) =
        permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }

    @JvmStatic
    fun checkAndRequestPermissions(activity: Activity, permissions: Array<String>) {
        if (!permissionsGranted(activity, permissions)) ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE)
    }

    @JvmStatic
    fun cameraPermissionsGranted(activity: Activity) = permissionsGranted(activity, arrayOf(Manifest.permission.CAMERA))
}
