/*
 * Fetches a named model file for a sku through Request, so non-success or empty responses throw
 * ServerError, then returns the body as a byte stream.
 */
package com.pelvalia.facecakemanager.networking

import java.io.InputStream

internal class GltfModelApiImpl(private val gltfModelSvc: GltfModelSvc) : GltfModelApi {

    override fun getModelFileFrom(sku: String, fileNameWithExtension: String): InputStream {
        val request = Request {
            gltfModelSvc.getGltfModel(
                sku = sku,
                fileNameWithExtension = fileNameWithExtension
            )
        }
        return request.execute().byteStream()
    }
}
