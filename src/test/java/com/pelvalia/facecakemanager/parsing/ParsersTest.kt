/*
 * Checks the two metadata parsers against hand-built JSON and the CDN stub's android.json. The
 * config parser turns the adjustment and occluder blocks into SRT matrices through MathUtilsImpl,
 * and gives null when a field is missing, has the wrong type, or the block is absent. The metadata
 * parser keeps only the file name from the glTF URL and reads an int cache version, and throws
 * JSONException otherwise.
 */
package com.pelvalia.facecakemanager.parsing

import com.google.android.filament.utils.Float3
import com.pelvalia.facecakemanager.mathutils.MathUtilsImpl
import org.json.JSONException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** The model metadata (android.json) parsers: what they read, and what makes them give up. */
class ParsersTest {
    private val math = MathUtilsImpl()
    private val adjustments = mapOf("scale" to "2", "yaw" to "90", "pitch" to "0", "roll" to "0", "x" to "1", "y" to "2", "z" to "3")
    private val occluder = mapOf("useOccluder" to "true", "occluderVisible" to "false", "scaleX" to "1", "scaleY" to "2", "scaleZ" to "3",
        "yaw" to "0", "pitch" to "90", "roll" to "0", "x" to "0", "y" to "-1", "z" to "0.5")

    /**
     * Builds {"block":{...}} from raw JSON values, so a string value must carry its own quotes, as
     * "\"big\"" does.
     */
    private fun json(block: String, fields: Map<String, String>) = "{\"$block\":{${fields.entries.joinToString(",") { "\"${it.key}\":${it.value}" }}}}"

    @Test
    fun configFileParserReadsAdjustmentsAndOccluderOrGivesNull() {
        val parser = ConfigFileParserImpl(math)
        // One uniform scale; the angles go in as yaw, pitch, roll.
        assertArrayEquals(math.buildMatrixFromSRT(Float3(2f), Float3(90f, 0f, 0f), Float3(1f, 2f, 3f)), parser.parseForAdjustments(json("adjustments", adjustments)), 0f)
        val settings = parser.parseForOccluderSettings(json("headOccluder", occluder))!!
        assertTrue(settings.useOccluder)
        assertFalse(settings.isOccluderVisible)
        // The occluder takes three separate scales, unlike the single uniform scale of the
        // adjustments.
        assertArrayEquals(math.buildMatrixFromSRT(Float3(1f, 2f, 3f), Float3(0f, 90f, 0f), Float3(0f, -1f, 0.5f)), settings.matrix, 0f)
        // The CDN's own metadata: an occluder in use, hidden, in place.
        val served = parser.parseForOccluderSettings(File("stubs/cdn/p/brand/full-chocolate/metadata/android.json").readText())!!
        assertArrayEquals(math.identity(), served.matrix, 1e-6f)

        // Taking out any one key, one at a time, makes the parser return null instead of using a
        // default.
        for (key in adjustments.keys) assertNull(key, parser.parseForAdjustments(json("adjustments", adjustments - key)))
        for (key in occluder.keys) assertNull(key, parser.parseForOccluderSettings(json("headOccluder", occluder - key)))
        // A string where a number is expected gives null, not an exception.
        assertNull(parser.parseForAdjustments(json("adjustments", adjustments + ("scale" to "\"big\""))))
        assertNull(parser.parseForOccluderSettings(json("headOccluder", occluder + ("useOccluder" to "\"yes\""))))
        // The same fields under the headOccluder key are not found, so the block name matters.
        assertNull(parser.parseForAdjustments(json("headOccluder", adjustments)))
        // Truncated JSON also gives null.
        assertNull(parser.parseForOccluderSettings("{\"headOccluder\":"))
    }

    @Test
    fun metaDataParserKeepsTheGltfFileNameAndAnIntVersion() {
        val parser = MetaDataParserImpl()
        // The path in front of the file name is dropped; a bare name comes back as it is.
        assertEquals("fm.gltf", parser.getGltfUrlFrom("{\"gltfURL\":\"p/brand/full-chocolate/model/fm.gltf\"}"))
        assertEquals("fm.gltf", parser.getGltfUrlFrom("{\"gltfURL\":\"fm.gltf\"}"))
        assertEquals(3, parser.getCacheVersionFrom("{\"cacheVersion\":3}"))
        // The key is case-sensitive: gltfUrl does not match gltfURL, and this parser throws where
        // the config parser would give null.
        assertThrows(JSONException::class.java) { parser.getGltfUrlFrom("{\"gltfUrl\":\"fm.gltf\"}") }
        assertThrows(JSONException::class.java) { parser.getCacheVersionFrom("{\"cacheVersion\":\"new\"}") }
        // An empty string is not JSON at all, and it throws as well.
        assertThrows(JSONException::class.java) { parser.getCacheVersionFrom("") }
    }
}
