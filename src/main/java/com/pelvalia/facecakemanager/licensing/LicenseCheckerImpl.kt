/*
 * Checks a license by reading the asset named after the application ID plus ".sig" and comparing
 * its text with a hex SHA-512 digest of the ID joined to a fixed phrase. Every failure maps to a
 * ValidationResult instead of throwing.
 */
package com.pelvalia.facecakemanager.licensing

import android.content.res.AssetManager
import android.util.Log
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * [LicenseChecker] implementation.
 */
internal class LicenseCheckerImpl: LicenseChecker {
    private val secretPhrase: String = "SECRET_PHRASE_PLACEHOLDER"

    override fun check(assetManager: AssetManager, applicationId: String): ValidationResult {
        try {
            val signatureFileName = "$applicationId.sig"

            /** Read signature file from assets. */
            val signature = try {
                // The whole file is decoded as UTF-8 and compared verbatim, so a trailing newline
                // or uppercase hex causes a mismatch.
                assetManager.open(signatureFileName).use { it.readBytes() }.decodeToString()
            } catch (e: Exception) {
                return ValidationResult.CANNOT_READ_SIGNATURE_FILE
            }

            /** Compare with expected value. */
            val expectedSignature = convertBundleToHash(applicationId)
            return if (expectedSignature == signature)
                ValidationResult.SUCCESS
            else
                ValidationResult.INCORRECT_SIGNATURE
        } catch (error: Exception) {
            Log.w("PelvaLiaManager", "encountered an error while reading the signature file: ${error.localizedMessage}")
            // Any other exception is logged and also reported as a read failure.
            return ValidationResult.CANNOT_READ_SIGNATURE_FILE
        }
    }

    private fun convertBundleToHash(uniqueBundleIdentifier: String): String {
        return try {
            val payload = "$uniqueBundleIdentifier.$secretPhrase"
            val sha512 = MessageDigest.getInstance("SHA-512")
            val digest = sha512.digest(payload.toByteArray(StandardCharsets.UTF_8))
            // A positive BigInteger padded to 128 digits keeps leading zero bytes, giving 128
            // lowercase hex characters for the 64-byte digest.
            String.format("%0128x", BigInteger(1, digest))
        } catch (error: java.lang.Exception) {
            Log.w("PelvaLiaManager", "encountered an error while reading the signature file: ${error.localizedMessage}")
            ""
        }
    }
}
