// Stand-in for Firebase Analytics' FirebaseAnalytics: events are written to android.util.Log (tag "FirebaseAnalytics") instead of being uploaded.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    /**
     * Logs "name {key=value, ...}" with the bundle's keys sorted, e.g. "screen_view {screen_name=Home}".
     */
    fun logEvent(name: String, params: Bundle?) {
        val text = params?.keySet()?.sorted()?.joinToString(", ", "{", "}") { "$it=${params.get(it)}" } ?: "{}"
        Log.i(TAG, "$name $text")
    }

    companion object {
        const val TAG = "FirebaseAnalytics"
        private val analytics = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = analytics
    }
}
