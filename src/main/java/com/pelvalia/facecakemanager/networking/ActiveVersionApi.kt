package com.pelvalia.facecakemanager.networking

import java.io.InputStream

/**
 * Returns the raw active-version body; the caller owns the stream.
 */
internal interface ActiveVersionApi {

    /**
     * Returns the inputStream from the response body for the active version request.
     * @return ActiveVersion InputStream
     */
    fun getActiveVersion(): InputStream
}
