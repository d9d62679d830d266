/*
 * Downloads one model asset for a sku and writes it to models/<sku>/<assetUrl> under the cache
 * directory, refusing any path that resolves outside that sku folder. The path check runs before
 * the network call, so a rejected name fetches nothing, and failures are not caught here but reach
 * the caller.
 */
package com.pelvalia.facecakemanager.networking

import com.pelvalia.facecakemanager.diskutils.FileManager
import java.io.File

internal class DownloadAssetTaskImpl(
    private val gltfModelApi: GltfModelApi,
    private val fileManager: FileManager
) : DownloadAssetTask {

    override suspend fun downloadAndSaveAssetsTask(
        sku: String,
        assetUrl: String,
        applicationCacheDirectory: File
    ) {
        val fileToSaveTo = File(applicationCacheDirectory, "models/$sku/$assetUrl")
        requireInside(File(applicationCacheDirectory, "models/$sku"), fileToSaveTo)
        val inputStream = gltfModelApi.getModelFileFrom(sku, assetUrl)
        fileManager.saveFile(inputStream, fileToSaveTo)
    }

    /**
     * Compares canonical paths, so ".." segments are resolved; e.g. cache /c, sku s, assetUrl
     * ../../x gives /c/x, outside /c/models/s, so it throws. The added separator stops a sibling
     * such as /c/models/s2 from passing as inside /c/models/s.
     */
    private fun requireInside(baseDirectory: File, file: File) {
        val basePath = baseDirectory.canonicalPath
        val filePath = file.canonicalPath
        if (filePath != basePath && !filePath.startsWith(basePath + File.separator)) {
            throw SecurityException("Asset path resolves outside of its model directory")
        }
    }
}
