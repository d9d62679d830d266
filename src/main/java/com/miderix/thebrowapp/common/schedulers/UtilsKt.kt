package com.miderix.thebrowapp.common.schedulers

import io.reactivex.rxjava3.core.Observable

/**
 * Shorthand for compose(Utils.applySchedulers()): subscribe on io, observe on main thread.
 */
fun <T : Any> Observable<T>.schedulers(): Observable<T> =
    this.compose(Utils.applySchedulers())

@JvmName("schedulersOf") fun <T : Any> schedulers(observable: Observable<T>): Observable<T> = observable.schedulers()
