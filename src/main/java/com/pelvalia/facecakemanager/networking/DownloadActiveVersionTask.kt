package com.pelvalia.facecakemanager.networking

/**
 * Implementations return null instead of throwing when the version cannot be fetched or read.
 */
internal interface DownloadActiveVersionTask {

    /**
     * Downloads the active version from the configured server and parses
     * the cacheVersion value from the response.
     * @return cache version read from the server
     */
    suspend fun getCacheVersion(): Long?

}
