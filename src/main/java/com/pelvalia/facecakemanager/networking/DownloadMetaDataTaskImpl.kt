/*
 * Fetches a sku's metadata JSON, stores it as models/<sku>/android.json in the cache directory,
 * then rereads the saved file and asks MetaDataParser for the glTF file name. Any failure along
 * the way, from the request through saving to parsing, yields null.
 */
package com.pelvalia.facecakemanager.networking

import com.pelvalia.facecakemanager.diskutils.FileManager
import com.pelvalia.facecakemanager.parsing.MetaDataParser
import java.io.File

internal class DownloadMetaDataTaskImpl(
    private val gltfMetaDataApi: GltfMetaDataApi,
    private val fileManager: FileManager,
    private val metaDataParser: MetaDataParser
) : DownloadMetaDataTask {

    override suspend fun downloadAndSaveMetaData(
        sku: String,
        applicationCacheDirectory: File
    ): String? {
        return try {
            val inputStream = gltfMetaDataApi.getMetaDataFrom(sku)
            val fileToSaveTo = File(applicationCacheDirectory, "models/$sku/android.json")
            fileManager.saveFile(inputStream, fileToSaveTo)
            // Reads the text back from disk, since the response stream was handed to saveFile.
            val metaData = fileToSaveTo.readText()
            return metaDataParser.getGltfUrlFrom(metaData)
        } catch (e: Exception) {
            null
        }
    }
}
