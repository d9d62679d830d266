/*
 * Reads models/<sku>/android.json under the cache directory as text. It returns null when that
 * file is missing or reading it throws.
 */
package com.pelvalia.facecakemanager.diskutils

import java.io.File

class ReadModelConfigFileTaskImpl: ReadModelConfigFileTask {
    override fun getFileContent(sku: String, applicationCacheDirectory: File): String? {
        return try {
            // For example, sku "abc" resolves to <cache>/models/abc/android.json.
            val file = File(applicationCacheDirectory, "models/${sku}/android.json")
            if (file.exists()) {
                return file.readText()
            }
            val msg = "could not locate the android.json config file at this path: ${file.absolutePath}"
            println(msg)
            null
        } catch (e: Exception) {
            // Only this fixed message is printed; the exception detail is dropped.
            println("encountered an error while reading the contents of android.json config file")
            null
        }
    }
}
