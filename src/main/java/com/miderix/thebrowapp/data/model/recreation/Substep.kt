/*
 * A localizable substep holding text and an optional product. Equality and hashing use only id,
 * text and productId, so the loaded product and lng never affect them.
 */
package com.miderix.thebrowapp.data.model.recreation

import com.miderix.thebrowapp.data.model.Localizable

class Substep() : Localizable {
    var id: Int = 0
    /**
     * Must be assigned before equals or hashCode runs, otherwise the lateinit access throws.
     */
    lateinit var text: String
    var productId: Int? = null
    var product: Product? = null
    override var lng: String = "en"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as Substep

        if (id != other.id) return false
        if (text != other.text) return false
        if (productId != other.productId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + text.hashCode()
        result = 31 * result + (productId?.hashCode() ?: 0)
        return result
    }
}
