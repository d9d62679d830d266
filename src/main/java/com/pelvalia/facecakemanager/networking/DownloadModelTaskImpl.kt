/*
 * Downloads a sku's glTF file into models/<sku> under the cache directory and returns the image
 * and buffer URIs found in it. The file name is checked to stay inside the sku folder before any
 * request is made. Every failure, including a rejected path, a ServerError from the request or a
 * parse error, is caught and returned as null instead of an exception.
 */
package com.pelvalia.facecakemanager.networking

import com.pelvalia.facecakemanager.diskutils.FileManager
import com.pelvalia.facecakemanager.parsing.GltfParser
import java.io.File

internal class DownloadModelTaskImpl(
    private val gltfModelApi: GltfModelApi,
    private val fileManager: FileManager,
    private val gltfParser: GltfParser
) : DownloadModelTask {

    override suspend fun downloadAndSaveModel(
        sku: String,
        fileNameWithExtension: String,
        applicationCacheDirectory: File
    ): List<String>? {
        return try {
            val fileToSaveTo = File(applicationCacheDirectory, "models/$sku/$fileNameWithExtension")
            // E.g. a name of ../../x resolves to cache/x, outside cache/models/<sku>, so
            // SecurityException is thrown and caught below as null.
            requireInside(File(applicationCacheDirectory, "models/$sku"), fileToSaveTo)
            val inputStream = gltfModelApi.getModelFileFrom(sku, fileNameWithExtension)
            fileManager.saveFile(inputStream, fileToSaveTo)
            val gltfModel = fileToSaveTo.readText()
            // Image URIs come first, then buffer URIs; duplicates are kept.
            ArrayList<String>().apply {
                addAll(gltfParser.getImageUrlsFrom(gltfModel))
                addAll(gltfParser.getBufferUrlsFrom(gltfModel))
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Appending File.separator stops a sibling such as models/ab from passing as inside models/a.
     */
    private fun requireInside(baseDirectory: File, file: File) {
        val basePath = baseDirectory.canonicalPath
        val filePath = file.canonicalPath
        if (filePath != basePath && !filePath.startsWith(basePath + File.separator)) {
            throw SecurityException("Model path resolves outside of its model directory")
        }
    }
}
