/*
 * Produces a blurred, downscaled copy of a bitmap with RenderScript. blur shrinks each side to a
 * fifth, runs the intrinsic Gaussian blur from one allocation into another, copies the result
 * back, and destroys every RenderScript object it created. Each call therefore builds and frees
 * its own context.
 */
package com.miderix.thebrowapp.common

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

import kotlin.math.roundToInt

//Blur Builder
object BlurBuilder {
    private const val BITMAP_SCALE = 0.2f
    //Higher the BLUR RADIUS , more blur.(range: 0.0 < BLUR_RADIUS ≤ 25.0)
    private const val BLUR_RADIUS = 25f

    //blur a downscaled copy of the given bitmap with the blur radius
    fun blur(context: Context?, image: Bitmap): Bitmap {
        // A 1000x500 image becomes 200x100. Each side must be at least 3 px, since a side of 2
        // scales to 0.4 and rounds to 0, which createScaledBitmap rejects.
        val width = (image.width * BITMAP_SCALE).roundToInt()
        val height = (image.height * BITMAP_SCALE).roundToInt()
        val inputBitmap = Bitmap.createScaledBitmap(image, width, height, false)
        val outputBitmap = Bitmap.createBitmap(inputBitmap)
        val rs = RenderScript.create(context)
        val theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
        val tmpIn = Allocation.createFromBitmap(rs, inputBitmap)
        val tmpOut = Allocation.createFromBitmap(rs, outputBitmap)
        theIntrinsic.setRadius(BLUR_RADIUS)
        theIntrinsic.setInput(tmpIn)
        theIntrinsic.forEach(tmpOut)
        // The blur writes only into the allocation, so this copy is what puts the pixels into
        // outputBitmap.
        tmpOut.copyTo(outputBitmap)
        tmpIn.destroy()
        tmpOut.destroy()
        theIntrinsic.destroy()
        rs.destroy()
        return outputBitmap
    }
}
