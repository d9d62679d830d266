/*
 * Describes where one product is sold, with its region, link and vendor, and writes these to a
 * Parcel field by field. As a data class, it compares and hashes on all five constructor values.
 */
package com.miderix.thebrowapp.data.model.recreation

import android.os.Parcel
import android.os.Parcelable

/**
 * A class which represent a sale of a product in a specific region
 */
data class ProductSale constructor(
    val productId: Int = 0,
    val regionCode: String? = null,
    val url: String = "",
    val vendorId: Int = 0,
    var vendorName: String? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(productId)
        parcel.writeString(regionCode)
        parcel.writeString(url)
        parcel.writeInt(vendorId)
        parcel.writeString(vendorName)
    }

    companion object CREATOR : Parcelable.Creator<ProductSale> {
        /**
         * Reads the fields in write order. regionCode and vendorName may come back null, while url
         * was written from a non-null String, so its read is asserted with !!.
         */
        override fun createFromParcel(parcel: Parcel): ProductSale {
            return ProductSale(
                parcel.readInt(),
                parcel.readString(),
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<ProductSale?> {
            return arrayOfNulls(size)
        }
    }
}
