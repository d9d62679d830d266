/*
 * Base for view models, giving them the Koin-injected Application and one CompositeDisposable for
 * Rx subscriptions.
 */
package com.miderix.thebrowapp.ui.base

import android.app.Application
import androidx.lifecycle.ViewModel
import com.miderix.thebrowapp.ui.base.interfaces.DisposableInterface
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.core.KoinComponent
import org.koin.core.inject

abstract class BaseViewModel : ViewModel(), KoinComponent, DisposableInterface {

    open val app: Application by inject()

    override val disposables = CompositeDisposable()

    override fun onCleared() {
        super.onCleared()
        // Disposes every subscription collected so far when the view model is destroyed.
        disposables.clear()
    }
}
