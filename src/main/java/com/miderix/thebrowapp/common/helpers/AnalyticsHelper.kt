/*
 * Sends screen views and user actions to Firebase Analytics. trackScreen turns a string resource
 * into the screen_name parameter of a screen_view event. trackEvent lets an AnalyticsEvent pick
 * one of several lambdas, and each lambda forwards its values by name to trackActionEvent. That
 * private method turns the non-null values into Bundle entries and logs them under the event name,
 * so both paths log through the one FirebaseAnalytics instance.
 */
package com.miderix.thebrowapp.common.helpers

import android.content.Context
import android.os.Bundle
import androidx.annotation.StringRes

import com.google.firebase.analytics.FirebaseAnalytics
import com.miderix.thebrowapp.common.AnalyticsConstants

class AnalyticsHelper(private val context: Context) {
    /**
     * Fetched once at construction and reused for every logEvent call below.
     */
    private val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

    fun trackScreen(@StringRes screenName: Int) {
        val bundle = Bundle().apply {
            putString("screen_name", context.getString(screenName))
        }
        firebaseAnalytics.logEvent("screen_view", bundle)
    }

    fun trackEvent(event: AnalyticsEvent) {
        // The lambdas are matched to handle's callbacks by position. Three of them share the
        // (String, String, String) shape, so their order must match the order handle declares its
        // callbacks in. Swapping two would file a product name under the video or vendor name key.
        event.handle(
            { eventName, screenNameRes ->
                trackActionEvent(eventName, screenName = context.getString(screenNameRes))
            },
            { eventName, screenNameRes, videoName ->
                trackActionEvent(eventName, screenName = context.getString(screenNameRes),videoName = videoName)
            },
            { eventName, productName, videoName ->
                trackActionEvent(eventName, videoName = videoName, productName = productName)
            },
            { eventName, stepName,stepNr, productName ->
                trackActionEvent(eventName, stepName = stepName, stepNr = stepNr, productName = productName)
            },
            { eventName, stencilState ->
                trackActionEvent(eventName, stencilState = stencilState)
            },
            { eventName, productName, vendorName ->
                trackActionEvent(eventName, productName = productName, vendorName = vendorName)
            },
            { eventName, cta, videoName ->
                trackActionEvent(eventName, videoName = videoName, cta = cta)
            },

            { eventName, ttc ->
                trackActionEvent(eventName, ttc = ttc)
            },
            { eventName ->
                trackActionEvent(eventName)
            }
        )
    }

    private fun trackActionEvent(
        eventName: String,
        screenName: String? = null,
        videoName: String? = null,
        stepName: String? = null,
        stepNr: Int? = null,
        productName: String? = null,
        ttc: Int? = null,
        stencilState: String? = null,
        vendorName: String? = null,
        cta: String? = null,
    ) {
        // Each value is put only when it is non-null, so an event carries just the keys its lambda
        // supplied. Step number and ttc go in as ints; the rest go in as strings.
        val bundle = Bundle()
        // Uses the same literal key as trackScreen, so screen names from both paths land in one
        // parameter.
        screenName?.let {
            bundle.putString("screen_name", it)
        }
        videoName?.let {
            bundle.putString(AnalyticsConstants.Param.VIDEO_NAME, it)
        }
        stepName?.let {
            bundle.putString(AnalyticsConstants.Param.STEP_NAME, it)
        }
        stepNr?.let {
            bundle.putInt(AnalyticsConstants.Param.STEP_NR, it)
        }
        productName?.let {
            bundle.putString(AnalyticsConstants.Param.PRODUCT_NAME, it)
        }
        ttc?.let {
            bundle.putInt(AnalyticsConstants.Param.TTC, it)
        }
        stencilState?.let {
            bundle.putString(AnalyticsConstants.Param.STENCIL_STATE, it)
        }
        vendorName?.let {
            bundle.putString(AnalyticsConstants.Param.VENDOR_NAME, it)
        }
        cta?.let {
            bundle.putString(AnalyticsConstants.Param.CTA, it)
        }
        firebaseAnalytics.logEvent(eventName, bundle)
    }
}
