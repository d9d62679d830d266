/*
 * Prepares camera bitmaps for a model input of fixed square size and builds a dimmed guide
 * background. scaleForML uses cropToSquare to cut a full-width square placed around the face's
 * height, scales it, and returns the crop's top offset and scale in ScaledImage.
 */
package com.miderix.thebrowapp.common.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.data.model.augmentation.ScaledImage
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.RequestCreator

import kotlin.math.roundToInt

import org.opencv.core.Point

const val BITMAP_SIZE = 344

fun Bitmap.scaleForML(size: Int = BITMAP_SIZE, faceCenter: Point): ScaledImage {
    // A bitmap already 344 wide is returned as is, with offset 0 and scale 1, whatever its height
    // or the size argument.
    if (this.width == BITMAP_SIZE) return ScaledImage(this, 0, 1F)
    val (croppedBitmap, top) = cropToSquare(faceCenter)
    val scaledBitmap = Bitmap.createScaledBitmap(croppedBitmap, size, size, true)
    // The scale is the crop width over 344, not over size: a 1080-wide crop gives about 3.14.
    val scale = croppedBitmap.width.toFloat() / BITMAP_SIZE
    return ScaledImage(scaledBitmap, top, scale)
}

fun Bitmap.cropToSquare(faceCenter: Point): Pair<Bitmap, Int> {
    // Centres the square vertically on the face. A face near the bottom clamps the crop to the
    // last full square, and one near the top to row 0.
    var top = (faceCenter.y - this.width.toFloat() / 2).roundToInt()
    // For example, 1080x1920 with the face at y 1700 gives 1160, which is clamped to 840.
    if (top > this.height - this.width) {
        top = this.height - this.width
    }
    if (top < 0) {
        top = 0
    }
    return Pair(Bitmap.createBitmap(this, 0, top, this.width, this.width), top)
}

// Skip the memory cache for this request
fun RequestCreator.noCache(): RequestCreator {
    return this.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
}

/**
 * highlightedRect is drawn in the bitmap's own coordinates, whose origin is the target's top-left.
 * SRC_ATOP keeps the fill's alpha, so the highlight stays as translucent as the white80 backdrop.
 */
fun Context.getDrawable(targetRect: Rect, highlightedRect: Rect): Drawable {
    // Create drawable to set as background
    val backgroundBmp = Bitmap.createBitmap(targetRect.width(),
                                            targetRect.height(),
                                            Bitmap.Config.ARGB_8888)
    backgroundBmp.eraseColor(getColor(R.color.white80))
    val canvas = Canvas(backgroundBmp)

    val paint = Paint()
    paint.color = getColor(R.color.guideHighlight)
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
    canvas.drawRect(highlightedRect, paint)
    return BitmapDrawable(resources, backgroundBmp)
}
