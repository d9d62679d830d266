// Stand-in for PyTorch Android's Tensor: float data and shape.
package org.pytorch

class Tensor internal constructor(private val data: FloatArray, private val shape: LongArray) {
    val dataAsFloatArray: FloatArray
        get() = data

    fun shape(): LongArray = shape.copyOf()
}
