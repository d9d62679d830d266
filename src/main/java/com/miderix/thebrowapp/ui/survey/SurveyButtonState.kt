/*
 * Names the three button layouts that SurveyActivity.updateButtons switches between.
 */
package com.miderix.thebrowapp.ui.survey

enum class SurveyButtonState {
    CONTINUE,
    PREVIOUS_NEXT,
    PREVIOUS_FINISH
}
