/*
 * Declares a hook for reporting a screen, identified by an Int.
 */
package com.miderix.thebrowapp.ui.base.interfaces

interface AnalyticsScreenInterface {
    fun trackScreen(screenName: Int)
}
