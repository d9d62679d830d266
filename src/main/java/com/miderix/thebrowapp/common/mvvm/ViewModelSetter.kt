package com.miderix.thebrowapp.common.mvvm

/**
 * Implemented by every screen that exposes its view model.
 */
interface ViewModelSetter<T> {
    val viewModel: T
}
