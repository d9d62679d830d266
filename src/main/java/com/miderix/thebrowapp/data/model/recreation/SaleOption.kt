package com.miderix.thebrowapp.data.model.recreation

import com.miderix.thebrowapp.R

enum class SaleOption(var vendorId: Int, val icon: Int, var url: String = "") {
    ANASTASIA(vendorId = 1, icon = R.drawable.ic_anastasia),
    SEPHORA(vendorId = 2, icon = R.drawable.ic_sephora),
    BEAUTYBAY(vendorId = 3, icon = R.drawable.ic_beauty_bay),
    ULTA(vendorId = 4, icon = R.drawable.ic_ulta),
    DOUGLAS(vendorId = 5, icon = R.drawable.ic_douglas),
    MECCA(vendorId = 6, icon = R.drawable.ic_mecca),
    DEFAULT(vendorId = -1, icon = R.drawable.ic_default_vendor);

    companion object {
        fun getValue(id: Int, url: String): SaleOption {
            // Ids that match no vendor fall back to DEFAULT. The url is set on the shared enum
            // constant, so that constant holds the url from the latest call.
            return (values().firstOrNull { it.vendorId == id } ?: DEFAULT).apply {
                this.url = url
            }
        }
    }
}
