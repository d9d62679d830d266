package com.miderix.thebrowapp.data.model.recreation

import com.miderix.thebrowapp.R
import java.io.Serializable

enum class SaleOption(var vendorId: Int, val icon: Int) {
    ANASTASIA(vendorId = 1, icon = R.drawable.ic_anastasia),
    SEPHORA(vendorId = 2, icon = R.drawable.ic_sephora),
    BEAUTYBAY(vendorId = 3, icon = R.drawable.ic_beauty_bay),
    ULTA(vendorId = 4, icon = R.drawable.ic_ulta),
    DOUGLAS(vendorId = 5, icon = R.drawable.ic_douglas),
    MECCA(vendorId = 6, icon = R.drawable.ic_mecca),
    DEFAULT(vendorId = -1, icon = R.drawable.ic_default_vendor);

    /**
     * One sale's link: its vendor's option and its own url.
     */
    data class Link(val option: SaleOption, val url: String) : Serializable

    companion object {
        fun getValue(id: Int, url: String): Link {
            // Ids that match no vendor fall back to DEFAULT. Each call gets its own Link, so the url
            // stays with the sale it came from.
            return Link(values().firstOrNull { it.vendorId == id } ?: DEFAULT, url)
        }
    }
}
