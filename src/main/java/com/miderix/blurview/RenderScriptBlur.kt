package com.miderix.blurview

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

/**
 * Gaussian blur through RenderScript's ScriptIntrinsicBlur, as in BlurBuilder.
 */
class RenderScriptBlur(context: Context) {

    private val renderScript = RenderScript.create(context)
    private val blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))

    /**
     * Blurs [bitmap] in place and returns it. The radius must be in (0, 25].
     */
    fun blur(bitmap: Bitmap, radius: Float): Bitmap {
        val input = Allocation.createFromBitmap(renderScript, bitmap)
        val output = Allocation.createTyped(renderScript, input.type)
        blurScript.setRadius(radius)
        blurScript.setInput(input)
        blurScript.forEach(output)
        output.copyTo(bitmap)
        input.destroy()
        output.destroy()
        return bitmap
    }
}
