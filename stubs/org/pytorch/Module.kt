// Stand-in for PyTorch Android's Module running the eyebrow segmentation: per pixel, class 0 (background) scores where it is light, class 1 (brow) where it is dark.
package org.pytorch

import java.io.File

class Module private constructor() {
    // Input [1, 3, H, W] normalised to about -1..1; output [1, 2, H, W], two row-major planes.
    fun forward(vararg inputs: IValue): IValue {
        val input = inputs[0].toTensor()
        val shape = input.shape()
        require(shape.size == 4 && shape[1] == 3L) { "Expected a [1, 3, H, W] tensor" }
        val plane = (shape[2] * shape[3]).toInt()
        val data = input.dataAsFloatArray
        val out = FloatArray(2 * plane)
        for (i in 0 until plane) {
            val level = (data[i] + data[plane + i] + data[2 * plane + i]) / 3f
            out[i] = level
            out[plane + i] = -level
        }
        return IValue.from(Tensor(out, longArrayOf(1, 2, shape[2], shape[3])))
    }

    companion object {
        @JvmStatic
        fun load(modelPath: String): Module {
            if (!File(modelPath).canRead()) {
                throw RuntimeException("open file failed, file path: $modelPath")
            }
            return Module()
        }
    }
}
