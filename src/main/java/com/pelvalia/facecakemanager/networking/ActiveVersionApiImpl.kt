/*
 * Runs the active-version call through Request, which throws ServerError on failure, and returns
 * the response body as a byte stream.
 */
package com.pelvalia.facecakemanager.networking

import java.io.InputStream

internal class ActiveVersionApiImpl(private val activeVersionSvc: ActiveVersionSvc) :
    ActiveVersionApi {

    override fun getActiveVersion(): InputStream {
        val request = Request { activeVersionSvc.getActiveVersion() }
        return request.execute().byteStream()
    }
}
