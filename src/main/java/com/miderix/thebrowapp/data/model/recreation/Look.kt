/*
 * Describes a look tied to a video and a technique, usable both as Mastery and as a Parcelable.
 * Equality and hash use only id, videoId, techniqueId and description, so the attached video never
 * affects them. The optional video is parcelled behind a 1 or 0 flag, which the creator reads
 * before deciding whether to read a video.
 */
package com.miderix.thebrowapp.data.model.recreation

import android.os.Parcel
import android.os.Parcelable

import com.miderix.thebrowapp.data.model.Mastery

class Look(val id: Int = 0, val videoId: Int = 0,
                         val techniqueId: String = "",
                         val description: String = "",
                         var video: Video? = null) : Mastery, Parcelable {

    /**
     * Null whenever no video is attached.
     */
    override val videoUrl: String? get() {
        return video?.videoUrl
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Needs an exact class match, so a subclass instance never equals a Look.
        if (javaClass != other?.javaClass) return false

        other as Look

        if (id != other.id) return false
        if (videoId != other.videoId) return false
        if (techniqueId != other.techniqueId) return false
        if (description != other.description) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + videoId
        result = 31 * result + techniqueId.hashCode()
        result = 31 * result + description.hashCode()
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(videoId)
        parcel.writeString(techniqueId)
        parcel.writeString(description)
        // The flag lets createFromParcel tell an absent video from a present one without reading
        // past the written data.
        if (video != null) {
            parcel.writeInt(1)
            parcel.writeParcelable(video, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<Look> {
        override fun createFromParcel(parcel: Parcel): Look {
            // Arguments are evaluated left to right, which matches the write order in
            // writeToParcel.
            return Look(parcel.readInt(),
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    if (parcel.readInt() != 0) {parcel.readParcelable<Video>(Video::class.java.classLoader)} else null)
        }

        override fun newArray(size: Int): Array<Look?> {
            return arrayOfNulls(size)
        }
    }
}
