package com.pelvalia.facecakemanager

import com.miderix.thebrowapp.AppTestBase
import com.pelvalia.cdnstub.LocalCdnServer
import com.pelvalia.facecakemanager.faceeffect.FaceEffect
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

/** SKUs behind the licence gate (FCView.onProvide, what PelvaLiaManager.onSet calls once the licence is valid), loaded from the CDN stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApplySkuTest : AppTestBase() {
    @get:Rule
    val tmp = TemporaryFolder()
    private var cdn = LocalCdnServer().start()
    private val brand = "/p/brand/"

    @After
    fun stopCdn() = cdn.stop()

    private fun tryOnView(cdnUrl: String = cdn.url): FCView {
        System.setProperty("facecake.cdn.url", cdnUrl)
        return tryOnScreen().fcView
    }

    private fun FCView.provide(vararg skus: String, heard: Heard): Heard {
        val before = heard.count
        onProvide(skus.toList())
        awaitUntil { heard.count > before }
        return heard
    }

    @Test
    fun aSkuIsDownloadedCachedAndLoadedIntoTheRenderer() {
        val fcView = tryOnView()
        val heard = Heard().also { fcView.manager.managerOptions.statusListener = it }
        fcView.provide("full-chocolate", heard = heard)
        assertEquals(listOf(listOf("full-chocolate")), heard.ready)
        // Announced while the version is checked, and again as its download from the CDN begins.
        assertEquals(listOf("full-chocolate", "full-chocolate"), heard.downloading)
        // Active version, then metadata, then the glTF, then its images and buffer.
        val sku = "${brand}full-chocolate/"
        assertEquals(listOf("${brand}android-cache-version.json", "${sku}metadata/android.json", "${sku}model/fm.gltf"), cdn.requests.take(3))
        val assets = listOf("face_baseColor.png", "face_normal.png", "face_occlusionRoughnessMetallic.png", "fm.bin")
        assertEquals(assets.map { "${sku}model/$it" }.toSet(), cdn.requests.drop(3).toSet())
        val cached = File(fcView.context.cacheDir, "models/full-chocolate")
        (assets + "fm.gltf" + "android.json").forEach { assertTrue(it, File(cached, it).isFile) }
        assertNotNull(fcView.manager.field<List<Filament>>("filaments").single().field<FaceEffect?>("faceEffect"))

        // Again in the same session: version and files come from the cache, nothing is fetched.
        val fetched = cdn.requests.size
        fcView.provide("full-chocolate", heard = heard)
        assertEquals(2, heard.ready.size)
        assertEquals(fetched, cdn.requests.size)
        assertEquals(2, heard.downloading.size)

        // A SKU not cached yet, with the version known: its download is announced before it is ready.
        fcView.provide("high-taupe", heard = heard)
        assertEquals(listOf("high-taupe"), heard.ready.last())
        assertEquals("high-taupe", heard.downloading.drop(2).single())
    }

    @Test
    fun cdnDownUnknownSkusAndPartCountsEndInTheirErrors() {
        // Served under other names: the same files as full-chocolate.
        val root = tmp.newFolder()
        File(root, "p/brand").mkdirs()
        Files.copy(File("stubs/cdn/p/brand/android-cache-version.json").toPath(), File(root, "p/brand/android-cache-version.json").toPath())
        for (sku in listOf("full-chocolate", "p-brow-01-02", "full-dark-brown"))
            Files.createSymbolicLink(File(root, "p/brand/$sku").toPath(), File("stubs/cdn/p/brand/full-chocolate").absoluteFile.toPath())
        cdn.stop()
        cdn = LocalCdnServer(root).start()
        val fcView = tryOnView()
        val heard = Heard().also { fcView.manager.managerOptions.statusListener = it }

        // Not on the CDN: its metadata download fails.
        fcView.provide("full-purple", heard = heard)
        assertTrue(heard.errors.last().cause!!.let { it is ErrorWhileDownloadingAssets && it.sku == "full-purple" && it.message!!.endsWith("1203") })
        // Four parts load; three parts are no SKU.
        fcView.provide("p-brow-01-02", heard = heard)
        assertEquals(listOf("p-brow-01-02"), heard.ready.last())
        fcView.provide("full-dark-brown", heard = heard)
        assertTrue(heard.errors.last().cause is CouldNotReadModelConfigFile)
        // After errors the view still loads the next SKU.
        fcView.provide("full-chocolate", heard = heard)
        assertEquals(listOf("full-chocolate"), heard.ready.last())
        fcView.onProvide(emptyList())
        assertTrue(heard.errors.last() is NoSKUsException)
        assertEquals(2, heard.ready.size)

        // CDN down on a fresh view: no version, no model.
        val url = cdn.url
        cdn.stop()
        val offline = tryOnView(url)
        val heardOffline = Heard().also { offline.manager.managerOptions.statusListener = it }
        offline.provide("full-chocolate", heard = heardOffline)
        assertTrue(heardOffline.errors.single() is CannotCheckActiveVersion)
        assertTrue(heardOffline.ready.isEmpty())
    }
}
