/*
 * Paints the source through a shader into a rounded rectangle of the same size on a new
 * transparent bitmap, then recycles the source.
 */
package com.miderix.thebrowapp.common.helpers.transformations

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Rounds the image's corners by [radius] pixels.
 */
class RoundedTransformation(private val radius: Float) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val result = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        Canvas(result).drawRoundRect(RectF(0f, 0f, source.width.toFloat(), source.height.toFloat()), radius, radius, paint)
        source.recycle()
        return result
    }

    /**
     * The radius is part of the key, so images with different radii are cached separately.
     */
    override fun key(): String = "rounded(radius=$radius)"
}
