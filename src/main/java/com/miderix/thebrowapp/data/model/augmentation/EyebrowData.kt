/*
 * Carries a chosen stencil and colour key as a Parcelable, writing the stencil's enum name and
 * then the colour so both can be rebuilt.
 */
package com.miderix.thebrowapp.data.model.augmentation

import android.os.Parcel
import android.os.Parcelable

class EyebrowData(var stencil: Stencil = Stencil.FULL_ARCH,
                  var color: String = "medium_brown"
                  ) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(stencil.name)
        parcel.writeString(color)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EyebrowData> {
        override fun createFromParcel(parcel: Parcel): EyebrowData {
            // Reads in the order writeToParcel wrote; an unknown stencil name makes valueOf throw.
            return EyebrowData(Stencil.valueOf(parcel.readString()!!), parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<EyebrowData?> {
            return arrayOfNulls(size)
        }
    }
}
