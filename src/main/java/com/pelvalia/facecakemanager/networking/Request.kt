/*
 * Wraps a factory for a Retrofit Call, runs the call synchronously on execute and returns the body
 * or throws ServerError.
 */
package com.pelvalia.facecakemanager.networking

import retrofit2.Call

internal class Request<T>(private val requestGenerator: () -> Call<T>) :
    BaseRequest<T>() {
    override fun execute(): T {
        // The factory runs on each execute, so a fresh Call is made every time; a non-2xx code or
        // a null body both throw ServerError.
        requestGenerator().execute().run {
            if (isSuccessful.not())
                throw ServerError.from(code(), errorBody())
            return body() ?: throw ServerError.from(code(), errorBody())
        }
    }
}
