package com.pelvalia.facecakemanager.networking

import java.io.InputStream

/**
 * Throws ServerError on a non-success response; the caller owns the returned stream.
 */
internal interface GltfMetaDataApi {

    /**
     * Returns input stream to the file from the input stream from the server.
     * @param sku sku to use for the server request
     * @return file inputStream from the response body
     */
    fun getMetaDataFrom(sku: String): InputStream
}
