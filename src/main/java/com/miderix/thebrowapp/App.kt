/*
 * Runs app start-up: stores the static instance, starts Koin with the app and view-model modules,
 * and sets up Firebase Remote Config. It then compares a content version kept in SharedPreferences
 * with the freshly fetched remote value and calls repository.sync() when they differ.
 */
package com.miderix.thebrowapp

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.data.model.Repository
import com.miderix.thebrowapp.modules.appModule
import com.miderix.thebrowapp.modules.viewModelsModule
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.ktx.get
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Set first so anything reached from startKoin can already use App.instance.
        instance = this
        startKoin {
            androidLogger(Level.ERROR)
            androidContext(this@App)
            modules(listOf(appModule, viewModelsModule))
        }

        // Fetched values are cached for 3600 seconds, so a fetch within an hour of the last one
        // can reuse cached values.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)
            .build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        val prefs: SharedPreferences = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        var oldContentVersion: Long = prefs.getLong(Constants.CONFIG_CONTENT_VERSION, -1)
        // -1 marks the first launch: the stored version is seeded from the config's current value,
        // so a sync happens only if a later fetch brings a different number.
        if (oldContentVersion == -1L) {
            oldContentVersion = remoteConfig[Constants.CONFIG_CONTENT_VERSION].asLong()
            prefs.edit().putLong(Constants.CONFIG_CONTENT_VERSION, oldContentVersion).apply()
        }

        remoteConfig.fetchAndActivate().addOnCompleteListener {
            Log.i(TAG, "Fetched config ${it.isSuccessful}")
            if (it.isSuccessful) {
                val newContentVersion = remoteConfig[Constants.CONFIG_CONTENT_VERSION].asLong()
                // Example: stored 3 and fetched 4 triggers sync() and stores 4; on the next start
                // 4 equals 4 and nothing happens.
                if (oldContentVersion != newContentVersion) {
                    repository.sync()
                    prefs.edit().putLong(Constants.CONFIG_CONTENT_VERSION, newContentVersion).apply()
                }
            }
        }
    }

    /**
     * Resolved lazily, so Koin has started before the repository is first requested.
     */
    private val repository: Repository by lazy { getKoin().get() }

    private val remoteConfig: FirebaseRemoteConfig by lazy {
        FirebaseRemoteConfig.getInstance()
    }

    companion object {
        lateinit var instance: App
        val TAG: String = App::class.java.simpleName
    }
}
