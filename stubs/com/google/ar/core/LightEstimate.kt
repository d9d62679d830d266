// Stand-in for ARCore's LightEstimate: colour correction (r/g, 1, b/g) and mean intensity, from the camera photo.
package com.google.ar.core

import android.graphics.Bitmap

class LightEstimate internal constructor(private val colorCorrection: FloatArray) {
    fun getColorCorrection(outColorCorrection: FloatArray, offset: Int) {
        colorCorrection.copyInto(outColorCorrection, offset)
    }

    internal companion object {
        // All zeros when there is no image (no valid estimate).
        fun of(photo: Bitmap?): FloatArray {
            if (photo == null) return FloatArray(4)
            val pixels = IntArray(photo.width * photo.height)
            photo.getPixels(pixels, 0, photo.width, 0, 0, photo.width, photo.height)
            var r = 0.0
            var g = 0.0
            var b = 0.0
            for (c in pixels) {
                r += (c shr 16) and 0xff
                g += (c shr 8) and 0xff
                b += c and 0xff
            }
            val n = pixels.size * 255.0
            r /= n
            g /= n
            b /= n
            val intensity = ((r + g + b) / 3).toFloat()
            if (g == 0.0) return floatArrayOf(0f, 0f, 0f, intensity)
            return floatArrayOf((r / g).toFloat(), 1f, (b / g).toFloat(), intensity)
        }
    }
}
