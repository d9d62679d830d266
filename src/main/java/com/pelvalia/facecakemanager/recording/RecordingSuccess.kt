/*
 * Successful RecordingResult carrying the File of the recorded output.
 */
package com.pelvalia.facecakemanager.recording

import java.io.File

data class RecordingSuccess(val filePath: File): RecordingResult() {
}
