/*
 * Contract for reading the glTF file name and cache version from metadata JSON.
 */
package com.pelvalia.facecakemanager.parsing

import org.json.JSONException

internal interface MetaDataParser {
    @Throws(JSONException::class)
    fun getGltfUrlFrom(text: String): String
    @Throws(JSONException::class)
    fun getCacheVersionFrom(text: String): Int
}
