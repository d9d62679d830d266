// Stand-in for PyTorch Android's IValue, holding a Tensor.
package org.pytorch

class IValue private constructor(private val tensor: Tensor) {
    fun toTensor(): Tensor = tensor

    companion object {
        @JvmStatic
        fun from(tensor: Tensor): IValue = IValue(tensor)
    }
}
