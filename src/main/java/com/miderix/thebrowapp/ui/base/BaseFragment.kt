/*
 * Base class for fragments that inflates the layout id given to the constructor and sends screen
 * and event tracking to an injected AnalyticsHelper. Loader and error display are handed to the
 * host activity, so these calls require the fragment to be attached to a BaseActivity; any other
 * host makes the cast throw.
 */
package com.miderix.thebrowapp.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import com.miderix.thebrowapp.common.helpers.AnalyticsEvent
import com.miderix.thebrowapp.common.helpers.AnalyticsHelper
import com.miderix.thebrowapp.common.mvvm.ViewModelSetter
import com.miderix.thebrowapp.ui.base.interfaces.AnalyticsEventInterface
import com.miderix.thebrowapp.ui.base.interfaces.AnalyticsScreenInterface
import com.miderix.thebrowapp.ui.base.interfaces.DisposableInterface
import org.koin.android.ext.android.inject

abstract class BaseFragment<T>(val layoutId: Int) : Fragment(layoutId),
    AnalyticsScreenInterface, AnalyticsEventInterface, ViewModelSetter<T> where  T : ViewModel, T : DisposableInterface {

    private val firebaseAnalytics: AnalyticsHelper by inject()

    /**
     * attachToRoot is false because the fragment framework adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(layoutId, container, false)


    internal fun dismissLoader() {
        (activity as BaseActivity<*>).dismissLoader()
    }

    /**
     * The loader dialog belongs to the activity, so fragments on one screen share a single loader,
     * and it always uses the activity's default layout.
     */
    internal fun showLoader() {
        (activity as BaseActivity<*>).showLoader()
    }

    open fun handleError(message: String, screenName: Int) {
        (activity as BaseActivity<*>).handleError(message, screenName)
    }

    override fun trackScreen(screenName: Int) {
        firebaseAnalytics.trackScreen(screenName)
    }

    override fun trackEvent(event: AnalyticsEvent) {
        firebaseAnalytics.trackEvent(event)
    }

}
