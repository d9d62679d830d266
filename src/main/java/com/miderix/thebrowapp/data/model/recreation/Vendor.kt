/*
 * A parcelable vendor whose name defaults to the name of SaleOption.DEFAULT.
 */
package com.miderix.thebrowapp.data.model.recreation

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Vendor(val id: Int = 0, val name: String = SaleOption.DEFAULT.name)
    : Parcelable
