/*
 * Copies a StepEnum's id, title and icon resources and adds mutable list state: an index and an
 * expanded flag that toggle flips. Equality and hashing include expanded but not index, so
 * toggling a step makes it unequal to its earlier self and changes its hash.
 */
package com.miderix.thebrowapp.data.model.recreation

/**
 * A class to represent a step
 */
class Step constructor(stepEnum: StepEnum) {
    var id = stepEnum.id

    var titleResId = stepEnum.titleResId

    var iconResId = stepEnum.iconResId

    /**
     * Starts at 0 and is left out of both equals and hashCode.
     */
    var index = 0

    var expanded = false

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val step = other as Step

        return id == step.id &&
                titleResId == step.titleResId &&
                iconResId == step.iconResId &&
                expanded == step.expanded
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + titleResId.hashCode()
        result = 31 * result + iconResId.hashCode()
        result = 31 * result + expanded.hashCode()
        return result
    }

    fun toggle() {
        expanded = !expanded
    }
}
