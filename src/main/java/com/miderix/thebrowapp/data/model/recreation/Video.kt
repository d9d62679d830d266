/*
 * A parcelable, localizable video that also acts as a Mastery by exposing part of its url as
 * videoUrl, with field-based equality and hashing.
 */
package com.miderix.thebrowapp.data.model.recreation

import com.miderix.thebrowapp.data.model.Localizable
import com.miderix.thebrowapp.data.model.Mastery
import kotlinx.android.parcel.Parcelize

@Parcelize
class Video(
        val id: Int = 0,
        val url: String = "",
        val title: String = "",
        val thumbnailURL: String = "",
        val duration: Int = 0,
        val tags: List<String>? = null,
        override val lng: String = "en"
) : Mastery, Localizable {
    /**
     * Keeps only the text after the last slash, so a url ending in "/watch/abc123" gives "abc123".
     * A url with no slash is returned whole.
     */
    override val videoUrl: String
        get() = url.substringAfterLast('/')

    // The language is not part of a video's identity
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as Video

        if (id != other.id) return false
        if (url != other.url) return false
        if (title != other.title) return false
        if (thumbnailURL != other.thumbnailURL) return false
        if (duration != other.duration) return false
        // Null tags and an empty tags list are not equal. They also hash differently, as 0 and as
        // 1.
        if (tags != other.tags) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + url.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + thumbnailURL.hashCode()
        result = 31 * result + duration
        result = 31 * result + (tags?.hashCode() ?: 0)
        return result
    }
}
