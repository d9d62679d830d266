// Stand-in for ARCore's Config: the session settings the callers set.
package com.google.ar.core

/**
 * Four settings kept as plain fields; the session argument goes unused.
 */
class Config(session: Session?) {
    enum class AugmentedFaceMode { DISABLED, MESH3D }
    enum class FocusMode { FIXED, AUTO }
    enum class UpdateMode { BLOCKING, LATEST_CAMERA_IMAGE }

    var augmentedFaceMode: AugmentedFaceMode = AugmentedFaceMode.DISABLED
    var focusMode: FocusMode = FocusMode.FIXED
    var updateMode: UpdateMode = UpdateMode.BLOCKING
    var augmentedImageDatabase: AugmentedImageDatabase? = null

    internal fun copyFrom(other: Config): Config = apply {
        augmentedFaceMode = other.augmentedFaceMode
        focusMode = other.focusMode
        updateMode = other.updateMode
        augmentedImageDatabase = other.augmentedImageDatabase
    }
}
