/*
 * Contract for a view that starts recording with a status listener and ends it.
 */
package com.pelvalia.facecakemanager.recording

import com.pelvalia.facecakemanager.RecordingStatusListener

interface RecordableView {
    fun beginVideoRecord(recordingStatusListener: RecordingStatusListener)

    fun endVideoRecording()
}
