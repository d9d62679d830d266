// Stand-in for Filament's MaterialInstance: checks each parameter set on it against the parameters its
// material declares.
package com.google.android.filament

/**
 * Keeps no parameter values: setters only check name and type against the material; Filament
 * stores each value for rendering.
 */
class MaterialInstance internal constructor(val material: Material) {
    enum class FloatElement { MAT3 }

    var maskThreshold = 0.4f
        private set

    private fun set(name: String, type: String) {
        val declared = material.parameters[name] ?: throw IllegalArgumentException("material ${material.name} has no parameter $name")
        require(declared == type) { "parameter $name is $declared, not $type" }
    }

    fun setParameter(name: String, x: Float) = set(name, "float")
    fun setParameter(name: String, x: Float, y: Float, z: Float) = set(name, "float3")
    fun setParameter(name: String, x: Float, y: Float, z: Float, w: Float) = set(name, "float4")
    fun setParameter(name: String, texture: Texture, sampler: TextureSampler) = set(name, "sampler2d")

    fun setParameter(name: String, type: FloatElement, v: FloatArray, offset: Int, count: Int) =
        set(name, type.name.lowercase())

    fun setMaskThreshold(threshold: Float) {
        check(material.blendingMode == Material.BlendingMode.MASKED) { "mask threshold needs a masked material" }
        maskThreshold = threshold
    }
}
