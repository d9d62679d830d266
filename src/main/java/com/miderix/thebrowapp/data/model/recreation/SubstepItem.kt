/*
 * Wraps a Substep with its step and position indices; product and text read straight through to
 * the wrapped substep.
 */
package com.miderix.thebrowapp.data.model.recreation

class SubstepItem(var substep: Substep, var parentStepId: Int, var index: Int, var parentIndex: Int) {
    val product: Product? get() = substep.product
    val text: String get() = substep.text

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as SubstepItem

        // Identity is the substep plus its parent step id; index and parentIndex are ignored, so
        // one substep placed twice under the same step compares equal.
        if (substep != other.substep) return false
        if (parentStepId != other.parentStepId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = substep.hashCode()
        result = 31 * result + parentStepId
        return result
    }

}
