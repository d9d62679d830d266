package com.miderix.stepper

interface StepperNavListener {
    /**
     * Receives the selected tab's TabBubbleItem id, not its position.
     */
    fun onStepChanged(step: Int)
    fun onCompleted()

    /**
     * Called when the static tab is selected
     */
    fun onStaticSelected()
}
