/*
 * Holds one product's text, images and video references, and carries it between Android components
 * through a Parcel. writeToParcel writes the fields in a fixed order, and the CREATOR's
 * createFromParcel reads them back in that same order, so the two must always change together.
 * Equality and hashing use the same twelve constructor fields and leave out the Video objects,
 * isNew, lng and startDateTime. The display-name and video helpers read the optional fields with
 * fallbacks.
 */
package com.miderix.thebrowapp.data.model.recreation

import android.os.Parcel
import android.os.Parcelable
import com.miderix.thebrowapp.data.model.Localizable
import com.miderix.thebrowapp.data.model.Mastery

class Product(
    val id: Int = 0,
    val name: String = "",
    var longName: String? = null,
    var tagline: String? = null,
    val image: String? = null,
    var promotedImage: String? = null,
    var afterImage: String? = null,
    var description: String = "",
    val shortDescription: String = "",
    val howTo: String = "",
    val howToVideo: Int? = null,
    val presentationVideo: Int? = null,
    var howToVideoObj: Video? = null,
    var presentationVideoObj: Video? = null,
    var isNew: Boolean = false,
    override var lng: String = "en"
) : Mastery, Localizable {

    /**
     * Declared outside the constructor, so equals, hashCode and the parcel all leave it out, and a
     * copy rebuilt by createFromParcel starts at 0.
     */
    var startDateTime: Long = 0

    /**
     * Only the Video objects count here, so a product that has only the howToVideo or
     * presentationVideo ids and no objects returns false.
     */
    fun hasVideo(): Boolean {
        return howToVideoObj != null || presentationVideoObj != null
    }

    /**
     * Only the how-to video is used, so with presentationVideoObj set and howToVideoObj null the
     * url is null.
     */
    override val videoUrl: String? get() {
        return howToVideoObj?.videoUrl
    }


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) {
            return false
        }

        val product = other as Product

        // Several compared fields are vars, so changing longName, tagline, description,
        // promotedImage or afterImage changes both equality and hashCode. A Product must not be
        // changed in these fields while it is a key in a hash-based set or map.
        return id == product.id &&
               name == product.name &&
               longName == product.longName &&
               tagline == product.tagline &&
               promotedImage == product.promotedImage &&
               afterImage == product.afterImage &&
               image == product.image &&
               description == product.description &&
               shortDescription == product.shortDescription &&
               howTo == product.howTo &&
               presentationVideo == product.presentationVideo &&
               howToVideo == product.howToVideo
    }

    /**
     * Mixes the same fields as equals with the usual multiplier of 31 and counts null as 0, so
     * equal products always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + name.hashCode()
        result = 31 * result + (longName?.hashCode() ?: 0)
        result = 31 * result + (tagline?.hashCode() ?: 0)
        result = 31 * result + (image?.hashCode() ?: 0)
        result = 31 * result + (afterImage?.hashCode() ?: 0)
        result = 31 * result + (promotedImage?.hashCode() ?: 0)
        result = 31 * result + description.hashCode()
        result = 31 * result + shortDescription.hashCode()
        result = 31 * result + howTo.hashCode()
        result = 31 * result + (howToVideo ?: 0)
        result = 31 * result + (presentationVideo ?: 0)
        return result
    }


    fun getDisplayName(): CharSequence {
        // An empty longName counts as missing too, so longName "" with name "X" gives "X".
        return if (longName.isNullOrEmpty()) name else longName!!
    }


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(name)
        dest.writeString(longName)
        dest.writeString(tagline)
        dest.writeString(image)
        dest.writeString(promotedImage)
        dest.writeString(afterImage)
        dest.writeString(description)
        dest.writeString(shortDescription)
        dest.writeString(howTo)
        // Nullable ints are written as a presence flag followed by the value. A howToVideo of 42
        // writes 1 and then 42, while null writes only 0, and createFromParcel mirrors this.
        if (howToVideo != null) {
            dest.writeInt(1)
            dest.writeInt(howToVideo)
        } else {
            dest.writeInt(0)
        }
        if (presentationVideo != null) {
            dest.writeInt(1)
            dest.writeInt(presentationVideo)
        } else {
            dest.writeInt(0)
        }
        // A nested Video uses the same flag scheme, and follows the flag as a Parcelable.
        if (howToVideoObj != null) {
            dest.writeInt(1)
            dest.writeParcelable(howToVideoObj, 0)
        } else {
            dest.writeInt(0)
        }
        if (presentationVideoObj != null) {
            dest.writeInt(1)
            dest.writeParcelable(presentationVideoObj, 0)
        } else {
            dest.writeInt(0)
        }

        // The boolean goes out as 1 or 0 and is read back as != 0.
        dest.writeInt(if (isNew) 1 else 0)
        dest.writeString(lng)
    }

    companion object CREATOR : Parcelable.Creator<Product> {
        override fun createFromParcel(parcel: Parcel): Product {
            // Arguments are positional and are read in exactly the write order. The !! reads match
            // fields that were written as non-null strings. Each flag is read before its value
            // because the if condition is evaluated first.
            return Product(
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                if (parcel.readInt() != 0) parcel.readInt() else null,
                if (parcel.readInt() != 0) parcel.readInt() else null,
                if (parcel.readInt() != 0) parcel.readParcelable<Video>(Video::class.java.classLoader) else null,
                if (parcel.readInt() != 0) parcel.readParcelable<Video>(Video::class.java.classLoader) else null,
                parcel.readInt() != 0,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<Product?> {
            return arrayOfNulls(size)
        }
    }
}
