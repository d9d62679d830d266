/*
 * Exposes the stored onboarding flag to SplashActivity as read-only LiveData.
 */
package com.miderix.thebrowapp.ui.splash

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.miderix.thebrowapp.ui.base.BaseViewModel
import org.koin.core.inject

class SplashViewModel : BaseViewModel() {

    private val sharedPreferencesManager: SharedPreferencesManager by inject()

    /**
     * The flag is read once, when the view model is created; later changes to the preference are
     * not pushed to observers.
     */
    private val onBoardingCheckedLiveData= MutableLiveData<Boolean>().apply {
        value = sharedPreferencesManager.onBoardingWasUsed
    }
    fun onBoardingChecked():LiveData<Boolean> = onBoardingCheckedLiveData
}
