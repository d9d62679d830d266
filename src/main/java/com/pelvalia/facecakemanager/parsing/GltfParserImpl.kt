/*
 * Pulls the "uri" string from each entry of the top-level "images" or "buffers" array. Both
 * methods parse the text afresh, keep array order and duplicates, and let JSONException escape
 * when the array, an entry object or its uri is missing.
 */
package com.pelvalia.facecakemanager.parsing

import org.json.JSONException
import org.json.JSONObject

internal class GltfParserImpl: GltfParser {
    private val imagesKey = "images"
    private val buffersKey = "buffers"
    private val uriKey = "uri"

    @Throws(JSONException::class)
    override fun getImageUrlsFrom(text: String): List<String> {
        val jsonObject = JSONObject(text)
        val images = jsonObject.getJSONArray(imagesKey)

        val urls = mutableListOf<String>()
        // An empty array returns an empty list.
        for (i in 0 until images.length()) {
            val url = images.getJSONObject(i).getString(uriKey)
            urls.add(url)
        }
        return urls
    }

    @Throws(JSONException::class)
    override fun getBufferUrlsFrom(text: String): List<String> {
        val jsonObject = JSONObject(text)
        val buffers = jsonObject.getJSONArray(buffersKey)

        val urls = mutableListOf<String>()
        for (i in 0 until buffers.length()) {
            val url = buffers.getJSONObject(i).getString(uriKey)
            urls.add(url)
        }
        return urls
    }
}
