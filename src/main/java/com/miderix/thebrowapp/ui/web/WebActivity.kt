/*
 * Shows one web page in the app, with the toolbar title, page URL and analytics screen passed as
 * Int extras in the launching intent. onCreate sets up the toolbar's back navigation and installs
 * a client that hides the loader when a page finishes and keeps in-page links from opening. It
 * then starts loading the page and shows the loader. onResume reports the screen again each time
 * the activity returns to the foreground.
 */
package com.miderix.thebrowapp.ui.web

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.constraintlayout.widget.ConstraintLayout

import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.helpers.getThemeColor
import com.miderix.thebrowapp.ui.base.BaseActivity
import com.miderix.thebrowapp.ui.base.DummyViewModel

import kotlinx.android.synthetic.main.activity_web.*

import org.koin.android.ext.android.inject

class WebActivity : BaseActivity<DummyViewModel>(R.layout.activity_web) {

    override val viewModel: DummyViewModel by inject()

    override val rootView: View
        get() = findViewById<ConstraintLayout>(R.id.rootView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.navigationIcon?.setTint(getThemeColor(R.attr.colorAccent))
        toolbar.setTitle(intent.title())
        webView.webViewClient = object : WebViewClient() {
            // Runs once the page load finishes, hiding the loader that onCreate showed after
            // starting the load.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                dismissLoader()
            }

            // Links inside the page are not followed
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = true
        }
        // The URL extra is a string resource id, resolved to the address here.
        webView.loadUrl(getString(intent.webUrl()))
        showLoader()
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume, not just the first, so returning to this screen reports it
        // again.
        trackScreen(intent.analytics())
    }

    companion object {

        /**
         * Each reads an Int extra and falls back to 0 when there are no extras.
         */
        internal fun Intent.webUrl() = extras?.getInt(Constants.WEB_URL) ?: 0
        internal fun Intent.title() = extras?.getInt(Constants.WEB_TITLE) ?: 0
        internal fun Intent.analytics() = extras?.getInt(Constants.WEB_ANALYTICS) ?: 0
    }
}
