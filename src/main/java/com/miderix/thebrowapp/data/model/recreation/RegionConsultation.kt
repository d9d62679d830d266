/*
 * Pairs a region code with a url and carries both through a Parcel as two strings, and data-class
 * equality covers both values.
 */
package com.miderix.thebrowapp.data.model.recreation

import android.os.Parcel
import android.os.Parcelable

/**
 * A class with region and consultation url
 */
data class RegionConsultation(
    val regionCode: String = "",
    val url: String = ""
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(regionCode)
        parcel.writeString(url)
    }

    companion object CREATOR : Parcelable.Creator<RegionConsultation> {
        /**
         * Both fields are non-null when written, so both reads are asserted with !!. The order
         * must stay regionCode and then url.
         */
        override fun createFromParcel(parcel: Parcel): RegionConsultation {
            return RegionConsultation(
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<RegionConsultation?> {
            return arrayOfNulls(size)
        }
    }
}
