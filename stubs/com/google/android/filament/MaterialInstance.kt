// Stand-in for Filament's MaterialInstance: keeps the parameter values set on it, checked against the
// parameters its material declares.
package com.google.android.filament

class MaterialInstance internal constructor(val material: Material) {
    enum class FloatElement(val size: Int) { FLOAT(1), FLOAT2(2), FLOAT3(3), FLOAT4(4), MAT3(9), MAT4(16) }

    val parameters = HashMap<String, Any>()
    var maskThreshold = 0.4f
        private set

    private fun set(name: String, type: String, value: Any) {
        val declared = material.parameters[name] ?: throw IllegalArgumentException("material ${material.name} has no parameter $name")
        require(declared == type) { "parameter $name is $declared, not $type" }
        parameters[name] = value
    }

    fun setParameter(name: String, x: Float) = set(name, "float", floatArrayOf(x))
    fun setParameter(name: String, x: Float, y: Float, z: Float) = set(name, "float3", floatArrayOf(x, y, z))
    fun setParameter(name: String, x: Float, y: Float, z: Float, w: Float) = set(name, "float4", floatArrayOf(x, y, z, w))
    fun setParameter(name: String, texture: Texture, sampler: TextureSampler) = set(name, "sampler2d", Pair(texture, sampler))

    fun setParameter(name: String, type: FloatElement, v: FloatArray, offset: Int, count: Int) =
        set(name, type.name.lowercase(), v.copyOfRange(offset, offset + type.size * count))

    fun setMaskThreshold(threshold: Float) {
        check(material.blendingMode == Material.BlendingMode.MASKED) { "mask threshold needs a masked material" }
        maskThreshold = threshold
    }
}
