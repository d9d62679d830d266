/*
 * Requests a sku's metadata file with a random rand query value, so each call has a different URL,
 * and returns the body as a byte stream.
 */
package com.pelvalia.facecakemanager.networking

import java.io.InputStream
import java.util.concurrent.ThreadLocalRandom

internal class GltfMetaDataApiImpl(private val gltfMetaDataSvc: GltfMetaDataSvc) : GltfMetaDataApi {

    override fun getMetaDataFrom(sku: String): InputStream {
        val request = Request {
            //breaks CDN caching using random number
            val randomNumber = ThreadLocalRandom.current().nextInt(0, 1000000)
            gltfMetaDataSvc.getGltfMetaData(sku = sku, rand = randomNumber)
        }
        return request.execute().byteStream()
    }
}
