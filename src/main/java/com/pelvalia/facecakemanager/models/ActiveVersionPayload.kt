/*
 * Holds an optional version number with its list of SKU strings.
 */
package com.pelvalia.facecakemanager.models

internal data class ActiveVersionPayload(
    val version: Long?,
    val skus: List<String>
)
