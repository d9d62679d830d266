/*
 * Pairs a bitmap with a crop height and a scale factor.
 */
package com.miderix.thebrowapp.data.model.augmentation

import android.graphics.Bitmap

class ScaledImage(var img: Bitmap, val cropH: Int, val scale: Float)
