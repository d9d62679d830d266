/*
 * Parcelable contract for models that carry an optional video URL.
 */
package com.miderix.thebrowapp.data.model

import android.os.Parcelable

interface Mastery : Parcelable {
    val videoUrl: String?
}
