package com.pelvalia.facecakemanager.networking

import java.io.File

/**
 * Returns null rather than throwing when download, save or parsing fails. Metadata is saved as
 * models/<sku>/android.json.
 */
interface DownloadMetaDataTask {

    /**
     * Downloads and saves the meta data file to a local file system.
     * The metadata is saved in a folder with the sku as a name within the [applicationCacheDirectory].
     * @param sku is the name of the folder and file the meta data will be saved to
     * @param applicationCacheDirectory is the cache directory where downloaded model files will be saved
     * @return glTF model file name with extension
     */
    suspend fun downloadAndSaveMetaData(
        sku: String,
        applicationCacheDirectory: File
    ): String?
}
