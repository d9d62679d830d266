// Stand-in for Filament's Material: reads the placeholder material package (key=value lines) for its
// name, blending mode and parameter list.
package com.google.android.filament

import java.nio.Buffer
import java.nio.ByteBuffer

/**
 * Parses the payload as UTF-8 key=value text under a HEADER line, not as compiled Filament
 * material data; parameters map names to types.
 */
class Material private constructor(val name: String, val blendingMode: BlendingMode, val parameters: Map<String, String>) {
    enum class BlendingMode { OPAQUE, TRANSPARENT, MASKED }

    class Builder {
        private var payload: ByteArray? = null

        fun payload(buffer: Buffer, size: Int) = apply {
            val bytes = ByteArray(size)
            (buffer as ByteBuffer).duplicate().get(bytes)
            payload = bytes
        }

        fun build(engine: Engine): Material {
            val lines = String(payload ?: error("no payload"), Charsets.UTF_8).lines()
            check(lines.firstOrNull() == HEADER) { "not a material package" }
            val keys = lines.drop(1).filter { '=' in it }.associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
            val parameters = keys["parameters"].orEmpty().split(',').filter { ':' in it }
                .associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
            return Material(keys["name"] ?: "", BlendingMode.valueOf(keys["blending"]?.uppercase() ?: "OPAQUE"), parameters)
        }
    }

    fun createInstance() = MaterialInstance(this)

    companion object {
        const val HEADER = "FILAMAT placeholder"
    }
}
