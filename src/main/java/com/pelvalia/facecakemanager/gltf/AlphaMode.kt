/*
 * Alpha handling choices that mapAlphaMode derives from a glTF material's alphaMode string.
 */
package com.pelvalia.facecakemanager.gltf

enum class AlphaMode {
    OPAQUE, MASK, BLEND
}
