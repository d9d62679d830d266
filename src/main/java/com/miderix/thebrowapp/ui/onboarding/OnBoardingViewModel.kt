/*
 * Holds the onboarding name and email for the onboarding activities. Both start from the values in
 * SharedPreferencesManager and are exposed as read-only LiveData. Each save writes the new value
 * to the preferences and then signals updateFinished.
 */
package com.miderix.thebrowapp.ui.onboarding

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.miderix.thebrowapp.common.SingleLiveEvent
import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.miderix.thebrowapp.ui.base.BaseViewModel

class OnBoardingViewModel : BaseViewModel() {

    /**
     * The injection is lazy, but the LiveData initializers below use it, so it resolves while the
     * view model is being built.
     */
    private val sharedPreferencesManager: SharedPreferencesManager by getKoin().inject()

    /**
     * postValue hands the stored value to the main thread later, so observers receive it
     * asynchronously rather than at construction.
     */
    private val userNameLiveData = MutableLiveData<String>().apply { postValue(sharedPreferencesManager.userName) }
    private val userEmailLiveData = MutableLiveData<String>().apply { postValue(sharedPreferencesManager.userEmail) }
    private val updateFinishedLiveData = SingleLiveEvent<Unit>()

    fun userName(): LiveData<String> = userNameLiveData
    fun userEmail(): LiveData<String> = userEmailLiveData
    fun updateFinished(): LiveData<Unit> = updateFinishedLiveData

    fun saveName(name: String) {
        sharedPreferencesManager.userName = name
        // The preference is written before the signal, so anything reacting to updateFinished
        // comes after the assignment.
        updateFinishedLiveData.call()
    }

    fun saveEmail(email: String) {
        sharedPreferencesManager.userEmail = email
        updateFinishedLiveData.call()
    }
}
