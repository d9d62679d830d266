/*
 * Holds survey answers and carries page events between the survey pages and SurveyActivity. The
 * four answer properties read and write straight through SharedPreferencesManager with no local
 * copy. Events go through LiveData: SurveyActivity observes buttonState and pageHasValidData and
 * posts page indexes through saveData and sendAnalytics. All setters use postValue, so they may be
 * called off the main thread, and several posts made before dispatch reach observers only as the
 * latest value.
 */
package com.miderix.thebrowapp.ui.survey

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.miderix.thebrowapp.ui.base.BaseViewModel

import org.koin.core.inject

class SurveyViewModel : BaseViewModel() {
    private val sharedPreferencesManager: SharedPreferencesManager by inject()

    /**
     * Read once when the view model is created, so a later change to the stored name is not
     * reflected here.
     */
    private val nameChangeLiveData = MutableLiveData<String>().apply {
        value = sharedPreferencesManager.userName
    }

    private val saveDataLiveData = MutableLiveData<Int>()
    private val sendAnalyticsLiveData = MutableLiveData<Int>()
    private val buttonStateLiveData = MutableLiveData<SurveyButtonState>()
    private val pageIsValidLiveData = MutableLiveData<Pair<Int, Boolean>>()

    fun nameChange(): LiveData<String> = nameChangeLiveData
    /**
     * This no-argument overload returns the stream, while saveData(position) posts into it.
     */
    fun saveData(): LiveData<Int> = saveDataLiveData
    fun buttonState(): LiveData<SurveyButtonState> = buttonStateLiveData
    fun pageHasValidData(): LiveData<Pair<Int, Boolean>> = pageIsValidLiveData
    fun sendAnalytics(): LiveData<Int> = sendAnalyticsLiveData

    var experience: Int
        get() = sharedPreferencesManager.surveyUserExperience
        set(value) { sharedPreferencesManager.surveyUserExperience = value }

    var hairColor: Int
        get() = sharedPreferencesManager.surveyHairColor
        set(value) { sharedPreferencesManager.surveyHairColor = value }

    var eyebrowsState: Int
        get() = sharedPreferencesManager.surveyEyebrowsState
        set(value) { sharedPreferencesManager.surveyEyebrowsState = value }

    var eyebrowsTarget: Int
        get() = sharedPreferencesManager.surveyEyebrowsTarget
        set(value) { sharedPreferencesManager.surveyEyebrowsTarget = value }

    fun saveData(position: Int) {
        saveDataLiveData.postValue(position)
    }

    fun setButtonState(state: SurveyButtonState) {
        buttonStateLiveData.postValue(state)
    }

    /**
     * id is the page index; SurveyActivity applies the flag only when id equals the pager's
     * current item.
     */
    fun setPageHasValidData(id: Int, value: Boolean) {
        pageIsValidLiveData.postValue(Pair(id, value))
    }

    fun sendAnalytics(position: Int) {
        sendAnalyticsLiveData.postValue(position)
    }
}
