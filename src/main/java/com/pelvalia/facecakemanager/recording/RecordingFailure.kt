/*
 * Failure outcome of RecordingResult, holding the RecordingError that caused it.
 */
package com.pelvalia.facecakemanager.recording

data class RecordingFailure(val error: RecordingError): RecordingResult() {
}
