/*
 * Retrofit service for a sku's Android metadata JSON; the leading slash makes the path start at
 * the base URL's host root, and rand becomes a query parameter.
 */
package com.pelvalia.facecakemanager.networking

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

internal interface GltfMetaDataSvc {
    @GET("/p/brand/{sku}/metadata/android.json")
    fun getGltfMetaData(
        @Path("sku") sku: String,
        @Query("rand") rand: Int
    ): Call<ResponseBody>
}
