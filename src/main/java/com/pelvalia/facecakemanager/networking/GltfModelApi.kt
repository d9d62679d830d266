package com.pelvalia.facecakemanager.networking

import java.io.InputStream

/**
 * sku selects the folder on the server. Throws ServerError when the response fails.
 */
internal interface GltfModelApi {

    /**
     * Returns input stream to the file from the input stream from the server.
     * @param fileNameWithExtension name of the file to use for the server request
     * @return file inputStream from the response body
     */
    fun getModelFileFrom(sku: String, fileNameWithExtension: String): InputStream
}
