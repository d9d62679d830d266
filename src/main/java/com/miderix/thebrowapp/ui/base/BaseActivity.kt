package com.miderix.thebrowapp.ui.base

import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.view.FrameMetrics
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.helpers.AnalyticsEvent
import com.miderix.thebrowapp.common.helpers.AnalyticsHelper
import com.miderix.thebrowapp.common.mvvm.ViewModelSetter
import com.miderix.thebrowapp.common.safeToDismiss
import com.miderix.thebrowapp.common.showLoaderDialog
import com.miderix.thebrowapp.ui.base.interfaces.AnalyticsEventInterface
import com.miderix.thebrowapp.ui.base.interfaces.AnalyticsScreenInterface
import com.miderix.thebrowapp.ui.base.interfaces.DisposableInterface
import com.miderix.thebrowapp.ui.splash.SplashActivity
import com.google.android.material.snackbar.Snackbar
import org.koin.android.ext.android.inject

/**
 * Base for screens whose ViewModel is also a DisposableInterface. The layout is inflated by the
 * AppCompatActivity constructor, and subclasses supply rootView to anchor error Snackbars.
 */
abstract class BaseActivity<T>(
    layoutId: Int
) : AppCompatActivity(layoutId), AnalyticsScreenInterface, AnalyticsEventInterface,
    ViewModelSetter<T> where  T : ViewModel, T : DisposableInterface {
    private val firebaseAnalytics: AnalyticsHelper by inject()

    /**
     * This method has to be overriden in the Sub class and should return Root view of every Activity for Snackbar.
     */
    abstract val rootView: View

    private var dialog: Dialog? = null

    private var metrics: FrameMetrics? = null

    /**
     * handleError shows the Snackbar on the bottom and also tracks if User dismisses the Snackbar or theSnackbar dismisses itself
     */
    open fun handleError(message: String, screenName: Int) {
        // An error ends any loading state, so the loader is closed before the Snackbar appears.
        this.dismissLoader()
        Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).apply {
            addCallback(object : Snackbar.Callback() {
                // This fires on every dismissal: timeout, swipe, action or being replaced. Each
                // one is tracked as Dismiss, whatever the event code.
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    super.onDismissed(transientBottomBar, event)
                    trackEvent(AnalyticsEvent.Dismiss(screenName))
                }
            })
            show()
        }

    }

    /**
     * dismisses loader only if it is safe to do so
     */
    fun dismissLoader() {
        if (dialog.safeToDismiss()) {
            dialog?.dismiss()
        }
        // Cleared even when the dismiss was skipped, so the next showLoader builds a fresh dialog
        // instead of reusing a stale one.
        dialog = null
    }

    /**
     * shows loader
     * layoutId can be passed by the caller to use a different loader layout
     */
    internal fun showLoader(layoutId: Int = R.layout.dialog_loader) {
        // At most one loader at a time. A call while one is already held does nothing, including
        // one asking for a different layout.
        dialog ?: run { dialog = this.showLoaderDialog(layoutId) }
    }

    override fun onPause() {
        super.onPause()
        // The loader never survives the activity leaving the foreground.
        this.dismissLoader()
    }

    override fun trackScreen(screenName: Int) {
        firebaseAnalytics.trackScreen(screenName)
    }

    override fun trackEvent(event: AnalyticsEvent) {
        firebaseAnalytics.trackEvent(event)
    }

    /**
     * Android calls this only for changes the activity declares it handles itself. Other changes
     * recreate the activity normally. The flags clear the whole task, so the app restarts from
     * splash with no back stack.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // restart the app from the splash screen on a configuration change
        startActivity(Intent(this, SplashActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK })
        this.finish()
        super.onConfigurationChanged(newConfig)
    }

}
