/*
 * Reasons a recording attempt can fail, carried by RecordingFailure.
 */
package com.pelvalia.facecakemanager.recording

enum class RecordingError {
    DEVICE_CANNOT_BE_CONFIGURED,
    INTERRUPTED,
    GENERAL_RECORDING_ERROR,
    NO_AUDIO_OR_CAMERA_PERMISSIONS
}
