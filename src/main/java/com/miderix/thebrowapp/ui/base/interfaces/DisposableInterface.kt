package com.miderix.thebrowapp.ui.base.interfaces

import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * Implementers hold one CompositeDisposable for collecting Rx subscriptions.
 */
interface DisposableInterface {
    val disposables: CompositeDisposable
}
