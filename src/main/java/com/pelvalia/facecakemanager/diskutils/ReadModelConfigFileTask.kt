/*
 * Declares reading a model's config text by sku from a cache.
 */
package com.pelvalia.facecakemanager.diskutils

import java.io.File

interface ReadModelConfigFileTask {
    fun getFileContent(sku: String, applicationCacheDirectory: File): String?
}
