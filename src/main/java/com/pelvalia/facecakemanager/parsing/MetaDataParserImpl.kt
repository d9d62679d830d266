/*
 * Reads the "gltfURL" and "cacheVersion" fields, parsing the text again on each call.
 */
package com.pelvalia.facecakemanager.parsing

import org.json.JSONException
import org.json.JSONObject

internal class MetaDataParserImpl: MetaDataParser {
    private val gltfURLKey = "gltfURL"
    private val cacheVersionKey = "cacheVersion"

    // Returns only the file name part of the glTF URL
    @Throws(JSONException::class)
    override fun getGltfUrlFrom(text: String): String {
        val jsonObj = JSONObject(text)
        val gltfUrl = jsonObj.getString(gltfURLKey)
        // Keeps the text after the last "/": "a/b/head.gltf" gives "head.gltf"; with no slash, -1
        // + 1 is 0 and the whole string returns.
        return gltfUrl.substring(gltfUrl.lastIndexOf("/") + 1)
    }

    @Throws(JSONException::class)
    override fun getCacheVersionFrom(text: String): Int {
        val jsonObj = JSONObject(text)
        return jsonObj.getInt(cacheVersionKey)
    }
}
