/*
 * Implements these disk operations on java.io.File. saveFile first calls createDirectory, which
 * makes any missing parent directories and an empty file, and then overwrites that file with the
 * whole stream. Failures are returned as false rather than thrown.
 */
package com.pelvalia.facecakemanager.diskutils

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

class FileManagerImpl: FileManager {
    override fun remove(directory: File) {
        if (directory.exists()) {
            // delete the directory and its contents recursively
            directory.deleteRecursively()
        }
    }

    override fun saveFile(inputStream: InputStream, file: File): Boolean {
        // If the empty file cannot be created, nothing is written and saveFile returns false.
        if (!createDirectory(file)) return false
        return try {
            file.setWritable(true)
            file.setReadable(true)
            FileOutputStream(file).use { outputStream ->
                outputStream.write(inputStream.readBytes())
                outputStream.flush()
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * An existing path returns true untouched. The results of mkdirs and createNewFile are not
     * checked, so only a thrown exception yields false.
     */
    override fun createDirectory(forPath: File): Boolean {
        // create the missing parent directories and an empty file at the path
        if (!forPath.exists()) {
            try {
                val parentDirectory = forPath.parentFile
                if (parentDirectory != null && !parentDirectory.exists()) {
                    parentDirectory.mkdirs()
                }
                forPath.createNewFile()
            } catch (e: Exception) {
                val msg = "unable to create directory at the specified path: ${forPath.absolutePath}. error info: ${e.localizedMessage}"
                println(msg)
                return false
            }
        }
        return true
    }
}
