package com.pelvalia.facecakemanager

import com.pelvalia.facecakemanager.recording.RecordingResult

/**
 * A functional interface that is notified when a recording ends.
 */
fun interface RecordingStatusListener {
    /**
     * Receives the result of the recording that ended.
     */
    fun onRecordingEnded(result: RecordingResult)
}
