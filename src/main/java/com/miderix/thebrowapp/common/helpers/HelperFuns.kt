/*
 * Stateless extension helpers: copying bundled assets into internal storage, saving bitmaps to the
 * cache directory, reading screen width, turning an AR pose quaternion into two angles, moving and
 * rotating OpenCV points in place, and filling string resources for durations and survey-based
 * ids. Each function works only on its receiver and arguments.
 */
package com.miderix.thebrowapp.common.helpers

import android.content.Context
import android.graphics.Bitmap
import android.util.DisplayMetrics
import android.view.WindowManager
import android.widget.TextView

import androidx.annotation.ColorInt

import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.data.model.recreation.Product
import com.google.ar.core.Pose

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

/**
 * Copies the asset only once: a non-empty file of that name already in filesDir is returned as is,
 * so a changed asset is not copied again until that file is gone. Errors from opening or writing
 * reach the caller.
 */
fun Context.assetFilePath(assetName: String): String {
    val file = File(filesDir, assetName)
    if (file.exists() && file.length() > 0) {
        return file.absolutePath
    }
    assets.open(assetName).use { inStream ->
        FileOutputStream(file).use { outStream ->
            val buffer = ByteArray(4 * 1024)
            var read: Int
            // The also stores each chunk's byte count in read; -1 ends the loop, and only the
            // first read bytes of the buffer are written.
            while (inStream.read(buffer).also { read = it } != -1) {
                outStream.write(buffer, 0, read)
            }
            outStream.flush()
        }
        return file.absolutePath
    }
}
/**
 * Unlike assetFilePath, this copies again on every call, overwriting any existing file. It returns
 * an empty string instead of throwing when opening or copying fails.
 */
fun Context.assetFilePath2(assetName: String): String {
    val file = File(filesDir, assetName)
    try {
        // A failed copy falls to the catch below, so the path of a partial file is never returned.
        assets.open(assetName).use { inStream ->
            FileOutputStream(file, false).use { outStream ->
                val buffer = ByteArray(4 * 1024)
                var read: Int
                while (true) {
                    read = inStream.read(buffer)
                    if (read == -1) {
                        break
                    }
                    outStream.write(buffer, 0, read)
                }
                outStream.flush()
            }
            return file.absolutePath
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return ""
}

/**
 * Returns pitch and yaw in radians; atan2 keeps pitch within -π..π and asin keeps yaw within
 * -π/2..π/2. For the identity quaternion (qw 1, the rest 0), both angles are 0.
 */
fun Pose.getRotationOnAxes(): Pair<Double, Double> {
    // compute euler angles along X and Y axes from quaternion
    val pitch =
            Math.atan2((2 * qy() * qz() + 2 * qw() * qx()).toDouble(),
                    (qw() * qw() - qx() * qx() - qy() * qy() + qz() * qz()).toDouble()
                       )
    val yaw = Math.asin(-2 * (qx() * qz() - qw() * qy()).toDouble())
    return Pair(pitch, yaw)
}

/**
 * Writes a JPEG at quality 100 into the cache directory, replacing any file of that name, and
 * returns its path; I/O errors are thrown.
 */
@Throws(IOException::class)
fun Context.writeToDisk(bitmap: Bitmap, photoName: String): String {
    val imageFile = File(cacheDir, photoName)
    FileOutputStream(imageFile).use { fos ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
        fos.flush()
    }
    return imageFile.path
}

/**
 * Builds the same path that writeToDisk returns for this name, without checking that the file
 * exists.
 */
fun Context.getPathFromCache(fileName: String): String {
    return cacheDir.path + "/" + fileName
}

fun Context.getScreenWidth(): Int {
    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager

    val dm = DisplayMetrics()
    wm.defaultDisplay.getMetrics(dm)

    return dm.widthPixels
}

/**
 * Property form of getScreenWidth, whose getter Java sees as screenWidth.
 */
@get:JvmName("screenWidth") val Context.screenWidth: Int get() = getScreenWidth()

/**
 * Index 0 of compoundDrawablesRelative is the start drawable; nothing changes when none is set.
 */
fun TextView.overrideLeftDrawableColor(@ColorInt color: Int) {
    this.compoundDrawablesRelative[0]?.setTint(color)
}

/**
 * Mutates and returns the same point: cropH is subtracted from y, then both coordinates are
 * divided by scale. For example, with scale 2 and cropH 100, the point (50, 150) becomes (25, 25).
 */
inline fun org.opencv.core.Point.applyCrop(scale: Float, cropH: Int): org.opencv.core.Point {
    x /= scale
    y = (y - cropH) / scale
    return this
}

/**
 * Static form that Java sees as applyCropTo; it also mutates the given point.
 */
@JvmName("applyCropTo") inline fun applyCrop(point: org.opencv.core.Point, scale: Float, cropH: Int) = point.applyCrop(scale, cropH)

/**
 * Rotates the point in place about (cx, cy) by the angle with the given cosine and sine. For
 * example, with cos 0 and sin 1 about (0, 0), the point (1, 0) becomes (0, 1).
 */
inline fun org.opencv.core.Point.rotate(cos: Double, sin: Double, cx: Int, cy: Int): org.opencv.core.Point {
    val nx = x - cx
    val ny = y - cy
    x = nx * cos - ny * sin + cx
    y = nx * sin + ny * cos + cy
    return this
}

@JvmName("rotatePoint") inline fun rotate(point: org.opencv.core.Point, cos: Double, sin: Double, cx: Int, cy: Int) = point.rotate(cos, sin, cx, cy)

/**
 * Splits seconds into whole minutes and leftover seconds, so 125 gives 2 and 5; null gives 0 and
 * 0, and negative input gives negative parts.
 */
fun Int?.formatDuration(context: Context): String {
    val pair = if (this == null) { Pair(0, 0) } else {
        val minutes: Int = this / 60
        val seconds: Int = this % 60
        Pair(minutes, seconds)
    }
    return context.getString(R.string.format_duration, pair.first, pair.second)
}

/**
 * Each of the three survey answers passes through getChosenOption with its default before all
 * three are formatted into the id.
 */
fun SharedPreferencesManager.getCompositeId(context: Context): String {
    val userExperience = surveyUserExperience.getChosenOption(Constants.DEFAULT_EXPERIENCE_LEVEL)
    val browState = surveyEyebrowsState.getChosenOption(Constants.DEFAULT_STATE_LEVEL)
    val target = surveyEyebrowsTarget.getChosenOption(Constants.DEFAULT_TARGET_LEVEL)
    return context.getString(R.string.format_composite_id, userExperience, browState, target)
}

fun localCountryCode(): String {
    return Locale.getDefault().country
}

/**
 * Null becomes a new default Product, so callers never handle null.
 */
fun Product?.orEmpty(): Product {
    return this ?: Product()
}

/**
 * Treats 0 and negatives as unset: 0.getChosenOption(2) is 2, while 3.getChosenOption(2) stays 3.
 */
@Suppress("HasPlatformType")
fun Int.getChosenOption(defaultValue: Int) = if (this <= 0) defaultValue else this
