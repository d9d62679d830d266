/*
 * Shows a pop-up and runs a CountDownTimer that forwards each tick and the finish to the
 * implementer. cancelTimer stops the stored timer, clears it and hides the pop-up.
 */
package com.miderix.thebrowapp.ui.base.interfaces

import android.os.CountDownTimer

interface PopUpInterface {

    var countDownTimer: CountDownTimer?

    val timerMillis: Long

    fun displayPopUp(visibility: Boolean)

    fun doOnFinish()

    fun doOnTick(millisUntilFinished: Long)

    fun startTimer(visibility: Boolean = true) {
        displayPopUp(visibility)
        countDownTimer = object : CountDownTimer(
            timerMillis,
            COUNTDOWN_INTERVAL
        ) {
            override fun onFinish() {
                doOnFinish()
            }

            override fun onTick(millisUntilFinished: Long) {
                doOnTick(millisUntilFinished)
            }
        }.start()
    }

    fun cancelTimer() {
        countDownTimer?.cancel()
        countDownTimer = null
        displayPopUp(false)
    }

    companion object {
        const val DEFAULT_TIMER_MILLIS = 5000L
        /**
         * A tick every 10 ms gives about 500 onTick calls over the default 5000 ms.
         */
        const val COUNTDOWN_INTERVAL = 10L
    }
}
