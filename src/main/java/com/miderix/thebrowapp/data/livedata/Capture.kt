/*
 * Models capture states as a closed set of singleton objects; callers pass one callback per state
 * to handle, which runs only the one matching the current instance.
 */
package com.miderix.thebrowapp.data.livedata

sealed class Capture {
    object Steady : Capture()
    object Error : Capture()
    object NotInPosition : Capture()
    object Shoot : Capture()

    fun handle(
        onSteady: () -> Unit,
        onError: () -> Unit,
        onNotInPosition: () -> Unit,
        onShoot: () -> Unit,

        ) {
        when (this) {
            is Capture.Steady -> onSteady.invoke()
            is Capture.Error -> onError.invoke()
            is Capture.NotInPosition -> onNotInPosition.invoke()
            is Capture.Shoot -> onShoot.invoke()
        }
    }
}
