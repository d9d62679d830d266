/*
 * Contract for listing image and buffer URIs from glTF JSON text.
 */
package com.pelvalia.facecakemanager.parsing

import org.json.JSONException

internal interface GltfParser {
    @Throws(JSONException::class)
    fun getImageUrlsFrom(text: String): List<String>
    @Throws(JSONException::class)
    fun getBufferUrlsFrom(text: String): List<String>
}
