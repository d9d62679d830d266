/*
 * Retrofit service for one file in a sku's model folder; the leading slash makes the path start at
 * the host root, and both path values are URL-encoded.
 */
package com.pelvalia.facecakemanager.networking

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

internal interface GltfModelSvc {
    @GET("/p/brand/{sku}/model/{fileNameWithExtension}")
    fun getGltfModel(
        @Path("sku") sku: String,
        @Path("fileNameWithExtension") fileNameWithExtension: String
    ): Call<ResponseBody>
}
