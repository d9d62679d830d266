// Stand-in for Filament's Mat3: a 3x3 matrix stored as the column vectors x, y, z.
package com.google.android.filament.utils

data class Mat3(var x: Float3 = Float3(1f, 0f, 0f), var y: Float3 = Float3(0f, 1f, 0f), var z: Float3 = Float3(0f, 0f, 1f)) {
    operator fun unaryMinus() = Mat3(-x, -y, -z)
    operator fun times(v: Float3) = x * v.x + y * v.y + z * v.z
}
