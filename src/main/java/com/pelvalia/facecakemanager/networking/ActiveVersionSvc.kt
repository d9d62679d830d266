/*
 * Retrofit service whose relative GET path is resolved against the base URL to fetch the
 * cache-version JSON as a raw body.
 */
package com.pelvalia.facecakemanager.networking

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET

internal interface ActiveVersionSvc {
    @GET("p/brand/android-cache-version.json")
    fun getActiveVersion(): Call<ResponseBody>
}
