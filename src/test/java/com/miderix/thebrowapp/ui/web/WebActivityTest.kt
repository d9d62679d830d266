/*
 * Robolectric test of the in-app web page screen: WebActivity takes the URL, title and analytics
 * name as string resource ids in its extras. It resolves them, sets the toolbar title, loads the
 * URL, logs a screen view and shows a loader dialog. Its WebViewClient keeps link taps inside the
 * page and dismisses the loader when the page finishes.
 */
package com.miderix.thebrowapp.ui.web

import android.content.Intent
import androidx.appcompat.widget.Toolbar
import android.webkit.WebView
import com.miderix.thebrowapp.AppTestBase
import com.miderix.thebrowapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WebActivityTest : AppTestBase() {

    /** The privacy page as the profile opens it: its title, its URL loading behind a loader that goes once loaded; links inside stay put. */
    @Test
    fun privacyPageLoadsBehindLoader() {
        // The extras hold resource ids, not strings, so the activity must resolve them with
        // getString.
        val intent = Intent(RuntimeEnvironment.getApplication(), WebActivity::class.java)
            .putExtra("web_url", R.string.privacy_policy_url)
            .putExtra("web_title", R.string.privacy_policy_title)
            .putExtra("web_analytics", R.string.analytics_privacy_policy)
        val activity = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        idle()
        assertEquals("Privacy Policy", activity.findViewById<Toolbar>(R.id.toolbar).title)
        val web = activity.findViewById<WebView>(R.id.webView)
        assertEquals("https://example.com/privacy", shadowOf(web).lastLoadedUrl)
        // The screen view is found in Robolectric's log under the FirebaseAnalytics tag, with the
        // analytics name as its screen_name.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "screen_view {screen_name=privacy_policy}" })
        val loader = ShadowDialog.getLatestDialog()
        assertTrue(loader.isShowing)

        val client = shadowOf(web).webViewClient
        // A true return means the WebView does not load the link itself.
        assertTrue(client.shouldOverrideUrlLoading(web, null as android.webkit.WebResourceRequest?))
        // Robolectric's WebView does not load pages, so the test calls onPageFinished itself to
        // reach the loader's dismissal.
        client.onPageFinished(web, "https://example.com/privacy")
        assertFalse(loader.isShowing)
    }
}
