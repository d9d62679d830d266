package com.pelvalia.facecakemanager.licensing

import android.content.res.AssetManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import com.miderix.thebrowapp.AppTestBase
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The licence check's refusals: no signature file, and signature files that are not the right one. */
@RunWith(RobolectricTestRunner::class)
class LicenseCheckerImplTest : AppTestBase() {
    @get:Rule
    val tmp = TemporaryFolder()

    /** Assets holding only [name] with [content], packed the way an APK carries them. */
    private fun assetsWith(name: String, content: ByteArray): AssetManager {
        val apk = tmp.newFile()
        ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("assets/$name")); it.write(content) }
        return AssetManager().apply { addAssetPath(apk.path) }
    }

    @Test
    fun refusesAMissingOrWrongSignature() {
        val checker = LicenseCheckerImpl()
        val appAssets = RuntimeEnvironment.getApplication().assets
        assertEquals(ValidationResult.CANNOT_READ_SIGNATURE_FILE, checker.check(appAssets, "com.miderix.browapp"))
        assertEquals(ValidationResult.CANNOT_READ_SIGNATURE_FILE, checker.check(appAssets, ""))
        val id = "com.example.app"
        for (bad in listOf("", "0".repeat(128), "f".repeat(127), "not a signature\n", "\u0000\u00ff\u0080"))
            assertEquals(bad, ValidationResult.INCORRECT_SIGNATURE, checker.check(assetsWith("$id.sig", bad.toByteArray(Charsets.ISO_8859_1)), id))
        // A signature file is read for its own application id only.
        assertEquals(ValidationResult.CANNOT_READ_SIGNATURE_FILE, checker.check(assetsWith("$id.sig", ByteArray(128)), "com.example.other"))
    }
}
