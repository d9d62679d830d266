/*
 * Cuts the largest centred square out of the source and paints it through a shader into a circle
 * on a transparent bitmap.
 */
package com.miderix.thebrowapp.common.helpers.transformations

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation
import kotlin.math.min

/**
 * Crops the centre square of the image to a circle.
 */
class CircleTransformation : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val size = min(source.width, source.height)
        // A 300×200 source gives size 200 and a crop starting at (50, 0).
        val squared = Bitmap.createBitmap(source, (source.width - size) / 2, (source.height - size) / 2, size, size)
        val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val radius = size / 2f
        Canvas(result).drawCircle(radius, radius, radius, paint)
        // createBitmap can return the source itself, so the crop is recycled only when it is a
        // separate bitmap.
        if (squared != source) squared.recycle()
        source.recycle()
        return result
    }

    /**
     * The key is constant because the result depends on nothing but the source.
     */
    override fun key(): String = "circle"
}
