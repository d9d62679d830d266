package com.pelvalia.facecakemanager.networking

import java.io.File

/**
 * Returns image URLs followed by buffer URLs from the saved glTF, or null on any failure. The file
 * name must stay inside models/<sku>.
 */
interface DownloadModelTask {

    /**
     * Downloads and saves the glTF model file to a local file system.
     * The glTf model is saved in a folder with the sku as a name within the [applicationCacheDirectory].
     * @param sku is the name of the folder and file the glTF model will be saved to
     * @param fileNameWithExtension to download from the server
     * @param applicationCacheDirectory is the cache directory where downloaded model files will be saved
     * @return list of glTF model image and binary urls
     */
    suspend fun downloadAndSaveModel(
        sku: String,
        fileNameWithExtension: String,
        applicationCacheDirectory: File
    ): List<String>?
}
