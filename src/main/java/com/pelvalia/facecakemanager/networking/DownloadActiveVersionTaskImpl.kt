/*
 * Fetches the active-version JSON and reads its cacheVersion as a Long, turning any network, read
 * or parse failure into null.
 */
package com.pelvalia.facecakemanager.networking

import org.json.JSONObject

internal class DownloadActiveVersionTaskImpl(
    private val activeVersionApi: ActiveVersionApi
) : DownloadActiveVersionTask {

    private val cacheVersionKey: String = "cacheVersion"

    override suspend fun getCacheVersion(): Long? {
        try {
            val inputStream = activeVersionApi.getActiveVersion()
            val activeVersionString = inputStream.bufferedReader().use { it.readText() }
            // A missing or non-numeric cacheVersion throws JSONException, which the catch below
            // turns into null.
            return JSONObject(activeVersionString).getLong(cacheVersionKey)
        } catch (e: Exception) {
            return null
        }
    }
}
