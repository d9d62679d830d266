/*
 * Exception carrying an HTTP status code and a message drawn from the error body. The factory
 * reads the body text once, then takes description, or else message, from it as JSON. It falls
 * back to fixed text when the body is not JSON or is absent.
 */
package com.pelvalia.facecakemanager.networking

import okhttp3.ResponseBody
import org.json.JSONObject

class ServerError private constructor(val statusCode: Int, description: String) :
    Exception(description) {

    companion object {
        fun from(statusCode: Int, errorBody: ResponseBody?): ServerError =
            ServerError(
                statusCode = statusCode,
                description = errorBody?.run {
                    // the body can only be read once
                    val bodyText = string()
                    // string() sits outside the try, so an IOException while reading the body
                    // propagates from from.
                    try {
                        // description wins when both keys exist; e.g. {"message":"x"} gives x and
                        // {} gives Unknown error.
                        JSONObject(bodyText).run {
                            when {
                                has("description") -> getString("description")
                                has("message") -> getString("message")
                                else -> "Unknown error"
                            }
                        }
                    } catch (_: Exception) {
                        "Response body is not valid JSON. Status code: $statusCode Provided text: $bodyText"
                    }
                } ?: "Unspecified error"
            )
    }
}
