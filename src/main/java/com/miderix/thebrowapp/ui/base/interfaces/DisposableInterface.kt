package com.miderix.thebrowapp.ui.base.interfaces

import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * Gives implementers a CompositeDisposable property for collecting Rx subscriptions.
 */
interface DisposableInterface {
    val disposables: CompositeDisposable
        get() = CompositeDisposable()
}
