/*
 * Groups a SKU with its glTF resource, an optional skin patch and occluder settings.
 */
package com.pelvalia.facecakemanager.models

import com.pelvalia.facecakemanager.gltf.GltfResource

internal data class FilamentConfig(
    val sku: String,
    val gltfResource: GltfResource,
    val skinPatchResource: GltfResource?,
    val occluderSettings: OccluderSettings? = null
)
