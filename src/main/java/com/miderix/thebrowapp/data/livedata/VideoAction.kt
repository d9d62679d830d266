/*
 * Models play, pause and reset commands as singletons; handle requires all three callbacks and
 * runs the one matching the current command.
 */
package com.miderix.thebrowapp.data.livedata

sealed class VideoAction {
    object Play : VideoAction()
    object Pause : VideoAction()
    object Reset : VideoAction()

    fun handle(
        onPlay: () -> Unit,
        onPause: () -> Unit,
        onReset: () -> Unit
    ) {
        when (this) {
            is VideoAction.Play -> onPlay.invoke()
            is VideoAction.Pause -> onPause.invoke()
            is VideoAction.Reset -> onReset.invoke()
        }
    }
}
