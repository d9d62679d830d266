/*
 * Checks Campaign's date window. isActive holds only strictly between startDate and endDate: it is
 * false on either boundary, outside the window, and when either date is an empty string.
 * startDateTime is 0 for a campaign built from defaults, and it is set from startDate when Gson
 * builds the object.
 */
package com.miderix.thebrowapp.data.model.recreation

import com.google.gson.Gson
import com.miderix.thebrowapp.common.helpers.parseDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

/** The campaign window the dashboard carousel and the how-to order rest on. */
class CampaignTest {
    @Test
    fun activeOnlyStrictlyBetweenItsDates() {
        val campaign = Campaign(2, "2021-01-01", "2021-02-01")
        assertTrue(campaign.isActive("2021-01-15".parseDate()))
        assertFalse(campaign.isActive("2021-01-01".parseDate()))
        assertFalse(campaign.isActive("2021-02-01".parseDate()))
        assertFalse(campaign.isActive("2021-03-01".parseDate()))
        // Midnight of 2020-12-31 plus 1 ms is still before the start, so the result is false.
        assertFalse(campaign.isActive(Date("2020-12-31".parseDate().time + 1)))
        assertFalse(Campaign(2, "", "2099-01-01").isActive(Date()))
        assertFalse(Campaign(2, "2020-01-01", "").isActive(Date()))
        assertEquals(0L, Campaign(2).startDateTime)
    }

    @Test
    fun startTimeIsKnownAfterDeserialisation() {
        val campaign = Gson().fromJson("""{"productId": 8, "startDate": "2022-03-01", "endDate": "2099-12-31"}""", Campaign::class.java)
        assertEquals("2022-03-01".parseDate().time, campaign.startDateTime)
        assertTrue(campaign.isActive(Date()))
    }
}
