// Stand-in for OpenCV Android's Utils: pixel copies between an ARGB_8888 Bitmap and an RGBA CV_8UC4 Mat.
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvException
import org.opencv.core.CvType
import org.opencv.core.Mat

object Utils {
    // With unPremultiplyAlpha false the Mat gets the bitmap's premultiplied values, as stored.
    @JvmStatic
    @JvmOverloads
    fun bitmapToMat(bmp: Bitmap, mat: Mat, unPremultiplyAlpha: Boolean = false) {
        val w = bmp.width
        val h = bmp.height
        val pixels = IntArray(w * h)
        bmp.getPixels(pixels, 0, w, 0, 0, w, h)
        val bytes = ByteArray(pixels.size * 4)
        for (i in pixels.indices) {
            val c = pixels[i]
            val a = (c ushr 24) and 0xff
            for (k in 0..2) {
                val v = (c shr (16 - 8 * k)) and 0xff
                bytes[i * 4 + k] = (if (unPremultiplyAlpha) v else (v * a + 127) / 255).toByte()
            }
            bytes[i * 4 + 3] = a.toByte()
        }
        mat.create(h, w, CvType.CV_8UC4)
        mat.put(0, 0, bytes)
    }

    // The Mat (CV_8UC1 gray, CV_8UC3 RGB or CV_8UC4 premultiplied RGBA) must be the bitmap's size.
    @JvmStatic
    fun matToBitmap(mat: Mat, bmp: Bitmap) {
        if (mat.rows() != bmp.height || mat.cols() != bmp.width) {
            throw CvException("Utils.matToBitmap: Mat ${mat.cols()}x${mat.rows()} and Bitmap ${bmp.width}x${bmp.height} differ in size")
        }
        val n = mat.channels()
        if (mat.depth() != CvType.CV_8U || n !in intArrayOf(1, 3, 4)) {
            throw CvException("Utils.matToBitmap: unsupported Mat type ${CvType.typeToString(mat.type())}")
        }
        val bytes = ByteArray(mat.rows() * mat.cols() * n)
        mat.get(0, 0, bytes)
        val pixels = IntArray(mat.rows() * mat.cols())
        for (i in pixels.indices) {
            val r = bytes[i * n].toInt() and 0xff
            val g = if (n == 1) r else bytes[i * n + 1].toInt() and 0xff
            val b = if (n == 1) r else bytes[i * n + 2].toInt() and 0xff
            val a = if (n == 4) bytes[i * n + 3].toInt() and 0xff else 255
            pixels[i] = if (a == 0) 0 else (a shl 24) or (unpremul(r, a) shl 16) or (unpremul(g, a) shl 8) or unpremul(b, a)
        }
        // The native call writes the pixel memory, so an immutable bitmap (as BitmapFactory decodes) is filled too.
        if (bmp.isMutable) {
            bmp.setPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        } else {
            bmp.copyPixelsFromBuffer(java.nio.IntBuffer.wrap(IntArray(pixels.size) { premul(pixels[it]) }))
        }
    }

    private fun premul(c: Int): Int {
        val a = c ushr 24
        return if (a == 255) c else (c and -0x1000000) or (((c shr 16 and 0xff) * a / 255) shl 16) or (((c shr 8 and 0xff) * a / 255) shl 8) or ((c and 0xff) * a / 255)
    }

    private fun unpremul(v: Int, a: Int): Int = if (a == 255) v else minOf(255, (v * 255 + a / 2) / a)
}
