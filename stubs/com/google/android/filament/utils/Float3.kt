// Stand-in for Filament's Float3 math vector.
package com.google.android.filament.utils

/**
 * Lacks most of Filament's Float3 operators.
 */
data class Float3(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f) {
    constructor(v: Float) : this(v, v, v)

    operator fun unaryMinus() = Float3(-x, -y, -z)
    operator fun plus(v: Float3) = Float3(x + v.x, y + v.y, z + v.z)
    operator fun times(v: Float) = Float3(x * v, y * v, z * v)
}
