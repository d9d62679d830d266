package com.miderix.thebrowapp.data.model.recreation

import com.miderix.thebrowapp.common.helpers.parseDate

import java.util.Date

class Campaign (val productId: Int = 0,
                val startDate: String = "",
                val endDate: String = "") {

    /**
     * An empty start date gives 0 instead of being parsed. It is read from startDate on each access,
     * as deserialisers set startDate after construction.
     */
    val startDateTime: Long get() = if (startDate.isNotEmpty()) startDate.parseDate().time else 0

    fun isActive(currentDate: Date) : Boolean {
        if (startDate.isEmpty() || endDate.isEmpty()) {
            return false
        }

        // Both bounds are exclusive: a date equal to the start or end is inactive.
        if (!currentDate.after(startDate.parseDate()) || !currentDate.before(endDate.parseDate())) return false

        return true
    }
}
