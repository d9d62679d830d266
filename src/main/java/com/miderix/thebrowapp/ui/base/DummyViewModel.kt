/*
 * A view model with nothing beyond BaseViewModel's app and disposables.
 */
package com.miderix.thebrowapp.ui.base

class DummyViewModel : BaseViewModel()
