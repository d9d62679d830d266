/*
 * Parcels an OpenCV Point as a two-element double array holding x then y; create must read the
 * same layout that write produces.
 */
package com.miderix.thebrowapp.common.helpers

import android.os.Parcel
import kotlinx.android.parcel.Parceler
import org.opencv.core.Point

object PointParceler : Parceler<Point> {
override fun create(parcel: Parcel): Point {
val values = DoubleArray(2)
parcel.readDoubleArray(values)
return Point(values[0], values[1])
}
override fun Point.write(parcel: Parcel, flags: Int) = parcel.writeDoubleArray(doubleArrayOf(x, y))
}
