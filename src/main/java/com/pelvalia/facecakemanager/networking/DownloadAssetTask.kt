package com.pelvalia.facecakemanager.networking

import java.io.File

/**
 * Assets land in applicationCacheDirectory/models/<sku>/<assetUrl>. assetUrl may hold subfolders
 * but must not resolve outside the sku folder.
 */
internal interface DownloadAssetTask {

    /**
     * Downloads and saves the file asset into the local file system.
     * This is used for both texture images and binary files required for the model.
     * These will be saved within the directory of the cache.
     * @param sku sku to use for correct directory to download asset into
     * @param assetUrl is the url (relative name) of the asset
     * @param applicationCacheDirectory cache directory where the assets will be saved locally.
     */
    suspend fun downloadAndSaveAssetsTask(
        sku: String,
        assetUrl: String,
        applicationCacheDirectory: File
    )

}
