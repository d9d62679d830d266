// Stand-in for PyTorch Android torchvision's TensorImageUtils: bitmap to normalised CHW float tensor.
package org.pytorch.torchvision

import android.graphics.Bitmap
import org.pytorch.Tensor

object TensorImageUtils {
    @JvmStatic
    fun bitmapToFloat32Tensor(bitmap: Bitmap, normMeanRGB: FloatArray, normStdRGB: FloatArray): Tensor {
        val w = bitmap.width
        val h = bitmap.height
        val plane = w * h
        val pixels = IntArray(plane)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val out = FloatArray(3 * plane)
        for (i in 0 until plane) {
            val c = pixels[i]
            out[i] = (((c shr 16) and 0xff) / 255f - normMeanRGB[0]) / normStdRGB[0]
            out[plane + i] = (((c shr 8) and 0xff) / 255f - normMeanRGB[1]) / normStdRGB[1]
            out[2 * plane + i] = ((c and 0xff) / 255f - normMeanRGB[2]) / normStdRGB[2]
        }
        return Tensor(out, longArrayOf(1, 3, h.toLong(), w.toLong()))
    }
}
