package com.pelvalia.facecakemanager.licensing

/**
 * Only SUCCESS means the asset matched; the failures separate an unreadable file from a mismatch.
 */
enum class ValidationResult {
    /** The signature file was verified and is correct. */
    SUCCESS,
    /** Cannot read the signature file. */
    CANNOT_READ_SIGNATURE_FILE,
    /** Signature verification has failed. */
    INCORRECT_SIGNATURE
}
