/*
 * Color utilities for reading a theme color attribute, blending two colors in HSV space,
 * recoloring common drawable types and measuring how far apart two colors are. For blending,
 * getColorValue or getColorValues fill a caller-owned HSV array and return the alpha, and
 * getIntermediateColor takes those arrays and alphas. For difference, RGB2LAB turns 0–255 RGB into
 * L*a*b* against the reference white held in X, Y and Z, and ciede2000 compares two such results.
 */
package com.miderix.thebrowapp.common.helpers

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.util.TypedValue
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.AttrRes

import com.miderix.thebrowapp.common.helpers.math.MathHelper
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

const val NORMALIZATION = 255.0

fun Context.getThemeColor(@AttrRes colorAttr: Int): Int {
    val typedValue = TypedValue()
    // Only the one requested attribute is read, so index 0 of the array is that attribute. The
    // call returns 0 when it holds no color.
    val typedArray = obtainStyledAttributes(typedValue.data, intArrayOf(colorAttr))
    val color = typedArray.getColor(0, 0)
    typedArray.recycle()
    return color
}

fun getIntermediateColor(originalColor: FloatArray, targetColor: FloatArray, originalAlpha: Float = 255.0f, targetAlpha: Float = 255.0f, ratio: Float): Int {
    val partialColor = FloatArray(3) { MathHelper.lerp(originalColor[it], targetColor[it], ratio) }
    // The interpolated alpha is truncated by toInt, so a value such as 127.9 becomes 127.
    val partialAlpha = MathHelper.lerp(originalAlpha, targetAlpha, ratio).toInt()
    return Color.HSVToColor(partialAlpha, partialColor)
}

fun Context.getColorValue(@ColorRes colorResId: Int, colorArray: FloatArray): Float =
        getColorValues(getColor(colorResId), colorArray)

/**
 * colorArray must have room for three floats, which receive hue, saturation and value. The return
 * value is the alpha, from 0 to 255.
 */
fun getColorValues(color: Int, colorArray: FloatArray): Float {
    Color.colorToHSV(color, colorArray)
    return Color.alpha(color).toFloat()
}

/**
 * Drawable types outside these three are left unchanged, with no error.
 */
fun Drawable.overrideColor(@ColorInt colorInt: Int) {
    when (this) {
        is GradientDrawable -> setColor(colorInt)
        is ShapeDrawable -> paint.color = colorInt
        is ColorDrawable -> setColor(colorInt)
        else -> {
        }
    }
}

/**
 * L*a*b*
 * 0 <= L <= 100
 */

const val X = 0.950470 // Observer = 2 (CIE 1931), Illuminant = D65, Ref X
/**
 * Together with X these form the reference white that RGB2LAB divides by, which is why pure white
 * comes out with x, y and z equal to 1.
 */
const val Y = 1.000000
const val Z = 1.088830

fun RGB2LAB(rgb: DoubleArray): DoubleArray {
    return RGB2LAB(rgb[0], rgb[1], rgb[2])
}

fun RGB2LAB(ri: Double, gi: Double, bi: Double): DoubleArray {
    val r = ri / NORMALIZATION
    val g = gi / NORMALIZATION
    val b = bi / NORMALIZATION
    // Undoes the sRGB gamma for each channel: small values are divided by 12.92, and larger ones
    // are raised to the power 2.4.
    val rs = if (r > 0.04045)
        ((r + 0.055) / 1.055).pow(2.4)
    else
        r / 12.92

    val gs = if (g > 0.04045)
        ((g + 0.055) / 1.055).pow(2.4)
    else
        g / 12.92

    val bs = if (b > 0.04045)
        ((b + 0.055) / 1.055).pow(2.4)
    else
        b / 12.92

    val x = (rs * 0.4124564 + gs * 0.3575761 + bs * 0.1804375) / X
    val y = (rs * 0.2126729 + gs * 0.7151522 + bs * 0.0721750) / Y
    val z = (rs * 0.0193339 + gs * 0.1191920 + bs * 0.9503041) / Z
    // Takes the cube root above the threshold and uses a linear segment below it. For black, x is
    // 0, so xs is 16/116 and L ends at 116·16/116 − 16 = 0.
    val xs = if (x > 0.008856) x.pow(1.0 / 3) else (7.787037 * x) + 16.0 / 116
    val ys = if (y > 0.008856) y.pow(1.0 / 3) else (7.787037 * y) + 16.0 / 116
    val zs = if (z > 0.008856) z.pow(1.0 / 3) else (7.787037 * z) + 16.0 / 116
    // White (255, 255, 255) gives xs = ys = zs = 1, so L = 100, a = 0 and b = 0.
    return doubleArrayOf(
            116 * ys - 16,
            500 * (xs - ys),
            200 * (ys - zs)
    )
}

/**
 * CIEDE2000 colour difference between two L*a*b* colours.
 */
fun ciede2000(lab1: DoubleArray, lab2: DoubleArray): Double {
    val lm = (lab1[0] + lab2[0]) * 0.5
    val c1 = sqrt(lab1[1] * lab1[1] + lab1[2] * lab1[2])
    val c2 = sqrt(lab2[1] * lab2[1] + lab2[2] * lab2[2])
    val cm = (c1 + c2) * 0.5
    // This factor is 0.5 when the mean chroma is 0 and falls toward 0 as chroma grows. At cm = 25
    // the root is √0.5 ≈ 0.707, so df ≈ 0.146 and the a values grow by about 14.6 %.
    val df = (1 - sqrt(cm.pow(7) / (cm.pow(7) + 25.0.pow(7)))) * 0.5
    val a1p = lab1[1] + lab1[1] * df
    val a2p = lab2[1] + lab2[1] * df
    val c1p = sqrt(a1p * a1p + lab1[2] * lab1[2])
    val c2p = sqrt(a2p * a2p + lab2[2] * lab2[2])
    val cpm = (c1p + c2p) * 0.5
    val cpp = c1p * c2p
    // atan2 returns values from −π to π, so negative hues are moved into the range 0 to 2π.
    var h1p = atan2(lab1[2], a1p)
    if (h1p < 0) h1p += Math.PI * 2
    var h2p = atan2(lab2[2], a2p)
    if (h2p < 0) h2p += Math.PI * 2
    val dl = lab2[0] - lab1[0]
    val dc = c2p - c1p
    var dhp = h2p - h1p
    if (dhp > Math.PI) dhp -= Math.PI * 2
    // If either adjusted chroma is 0, the hue difference is forced to 0 and dH vanishes.
    val dhp_fixed = if (cpp == 0.0) 0.0 else if (dhp < -Math.PI) dhp + 2 * Math.PI else dhp
    val dH = 2 * sqrt(cpp) * sin(dhp_fixed / 2)
    val hm = 0.5 * (h1p + h2p)
    // When the hues lie more than π apart, the plain mean points to the far side of the circle, so
    // it is turned by π and then wrapped back into range.
    var hm_fixed = if (Math.abs(h1p - h2p) > Math.PI) hm - Math.PI else hm
    if (hm_fixed < 0) hm_fixed += Math.PI * 2
    // With a zero chroma product the mean hue is the plain sum of both hues
    if (cpp == 0.0) hm_fixed = h1p + h2p
    val lm_50_2 = (lm - 50) * (lm - 50)
    // The lightness weight is 1 at L = 50 and grows away from it. At a mean L of 100, 50² = 2500
    // gives 0.015·2500/√2520 ≈ 0.747, so sl ≈ 1.747.
    val sl = 1 + 0.015 * lm_50_2 / sqrt(20 + lm_50_2)
    val t = 1 - 0.17 * cos(hm_fixed - (Math.PI / 6)) + 0.24 * cos(2 * hm_fixed) + 0.32 * cos(3 * hm_fixed + Math.PI / 30) - 0.20 * cos(4 * hm_fixed - 63 * Math.PI / 180)
    val sc = 1 + 0.045 * cpm
    val sh = 1 + 0.015 * cpm * t
    // The mean hue is converted to degrees. This bell curve peaks at π/6 for 275° and falls off
    // with a width of 25°.
    val dtheta = Math.PI / 6 * exp(-1 * ((hm_fixed * 180 / Math.PI) - 275) * ((hm_fixed * 180 / Math.PI) - 275) / 25 / 25)
    val rc = 2 * sqrt(cpm.pow(7) / (cpm.pow(7) + 25.0.pow(7)))
    // This rotation term couples the chroma and hue differences. It is scaled by rc, which
    // approaches 2 at high chroma.
    val rt = -1 * Math.sin(2 * dtheta) * rc
    val kl = 1.0
    val kc = 1.0
    val kh = 1.0
    val dltl = dl / (kl * sl)
    val dltc = dc / (kc * sc)
    val dlth = dH / (kh * sh)
    // Identical inputs make dl, dc and dH all 0, so the distance is 0.
    return sqrt(dltl * dltl + dltc * dltc + dlth * dlth + rt * dltc * dlth)
}
