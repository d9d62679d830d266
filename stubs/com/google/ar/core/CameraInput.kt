// Stand-in helper for the front camera's view: reads the input folder named by the system property below.
package com.google.ar.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

internal object CameraInput {
    const val PROPERTY = "thebrowapp.camera.input"

    // null when the property is unset: the camera then sees nothing.
    fun folder(): File? = System.getProperty(PROPERTY)?.let { File(it) }

    fun file(name: String): File? = folder()?.let { File(it, name) }?.takeIf { it.isFile }

    fun floats(name: String): FloatArray? =
        file(name)?.readText()?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() }
            ?.map { it.toFloat() }?.toFloatArray()

    fun photo(): Bitmap? = file("photo.png")?.let {
        BitmapFactory.decodeFile(it.path, BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
        })
    }
}
