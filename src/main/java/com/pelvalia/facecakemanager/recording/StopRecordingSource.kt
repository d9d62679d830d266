/*
 * What caused a recording to stop: user, error, interruption or reaching capacity.
 */
package com.pelvalia.facecakemanager.recording

enum class StopRecordingSource {
    USER,
    RECORDING_ERROR,
    INTERRUPTION,
    MAX_CAPACITY_REACHED
}
