/*
 * A tour screen with a title resource, an optional description and image or video resource, and a
 * type flag, made Parcelable by hand. writeToParcel and Creator.createFromParcel have to read and
 * write the fields in the same order, or every value after the mismatch shifts.
 */
package com.miderix.thebrowapp.data

import android.os.Parcel
import android.os.Parcelable

data class NickelTourScreen(
    val title: Int,
    val description: Int?=null,
    val imageId: Int?=null,//video or image
    val type: Int = IMAGE
):Parcelable{

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(title)
        // Each nullable field is written as a presence flag (1 or 0), followed by the value only
        // when the flag is 1. For example, a null description and an imageId of 5 give the
        // sequence title, 0, 1, 5, type.
        if (description != null) {
            parcel.writeInt(1)
            parcel.writeInt(description)
        } else {
            parcel.writeInt(0)
        }
        if (imageId != null) {
            parcel.writeInt(1)
            parcel.writeInt(imageId)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(type)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<NickelTourScreen> {
        /**
         * The arguments are evaluated left to right, so the reads follow the write order. Any
         * nonzero flag counts as present.
         */
        override fun createFromParcel(parcel: Parcel): NickelTourScreen {
            return NickelTourScreen(
                parcel.readInt(),
                if (parcel.readInt() != 0) {
                    parcel.readInt()
                } else {
                    null
                },
                if (parcel.readInt() != 0) {
                    parcel.readInt()
                } else {
                    null
                },
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<NickelTourScreen?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NickelTourScreen> = Creator()

        /**
         * Possible values of type. IMAGE is the default.
         */
        const val VIDEO = 0
        const val IMAGE = 1
    }
}
