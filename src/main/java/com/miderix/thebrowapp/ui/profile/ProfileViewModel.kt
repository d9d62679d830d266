/*
 * Holds the user's name and email as LiveData, seeded from SharedPreferencesManager when the view
 * model is created. The refresh methods re-read preferences and post the current values to
 * observers.
 */
package com.miderix.thebrowapp.ui.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.miderix.thebrowapp.ui.base.BaseViewModel

class ProfileViewModel : BaseViewModel() {

    private val sharedPreferencesManager: SharedPreferencesManager by getKoin().inject()

    /**
     * postValue delivers on the main thread later, so the first value arrives after construction,
     * not synchronously.
     */
    private val profileNameLiveData =
        MutableLiveData<String>().apply { postValue(sharedPreferencesManager.userName) }
    private val profileEmailLiveData =
        MutableLiveData<String>().apply { postValue(sharedPreferencesManager.userEmail) }

    fun name(): LiveData<String> = profileNameLiveData
    fun email(): LiveData<String> = profileEmailLiveData

    /**
     * This re-reads the preference even if it is unchanged, so observers get a new emission either
     * way.
     */
    fun refreshName() = profileNameLiveData.postValue(sharedPreferencesManager.userName)
    fun refreshEmail() = profileEmailLiveData.postValue(sharedPreferencesManager.userEmail)
}
