/*
 * Supplies a base URL string, which the implementation picks per environment unless a system
 * property overrides it.
 */
package com.pelvalia.facecakemanager.networking

internal interface BaseUrlProvider {

    fun getBaseUrl(): String
}
