/*
 * Declares a single hook for reporting an analytics event object.
 */
package com.miderix.thebrowapp.ui.base.interfaces

import com.miderix.thebrowapp.common.helpers.AnalyticsEvent

interface AnalyticsEventInterface {
    fun trackEvent(event: AnalyticsEvent)
}
