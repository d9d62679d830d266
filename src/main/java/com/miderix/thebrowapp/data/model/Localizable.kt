/*
 * Contract for model types that carry a lng string value.
 */
package com.miderix.thebrowapp.data.model

interface Localizable {
    val lng: String
}
