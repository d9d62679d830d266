/*
 * Declares disk operations: creating a file with its parents, recursive removal, stream saving.
 */
package com.pelvalia.facecakemanager.diskutils

import java.io.File
import java.io.InputStream

interface FileManager {
    fun createDirectory(forPath: File): Boolean
    fun remove(directory: File)
    fun saveFile(inputStream: InputStream, file: File): Boolean
}
