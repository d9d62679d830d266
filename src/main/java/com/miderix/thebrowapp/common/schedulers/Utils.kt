/*
 * Wraps Observables so that their upstream work runs on the RxJava IO scheduler and their results
 * arrive on the Android main thread. The transformer in Utils holds the scheduler pair, and the
 * extension and the top-level function both reach it through compose.
 */
package com.miderix.thebrowapp.common.schedulers

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.schedulers.Schedulers

object Utils {
    fun <T> applySchedulers(): ObservableTransformer<T, T> {
        return ObservableTransformer { observable: Observable<T> ->
            return@ObservableTransformer observable.subscribeOn(Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread()
            )
        }
    }
}

/**
 * The upper bound Any keeps T non-null, which matches RxJava's rule that Observables emit no null
 * items.
 */
fun <T : Any> Observable<T>.schedulers(): Observable<T> =
    this.compose(Utils.applySchedulers())

/**
 * The JVM name is needed because the extension above also compiles to a static
 * schedulers(Observable) method, and the two would otherwise clash.
 */
@JvmName("schedulersOf") fun <T : Any> schedulers(observable: Observable<T>): Observable<T> = observable.schedulers()
