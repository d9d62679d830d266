package com.pelvalia.facecakemanager.licensing

import android.content.res.AssetManager

/**
 * Checks that a signature asset named after the application ID matches a value derived from that
 * ID.
 */
internal interface LicenseChecker {
    /**
     * Attempt to validate correct signature file is attached to the application (read from assets folder).
     * @param assetManager [AssetManager] assets to read the signature file.
     * @param applicationId String identifier of the application, the application ID.
     */
    fun check(assetManager: AssetManager, applicationId: String): ValidationResult
}
