// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings: takes the minimum fetch interval the app sets and keeps nothing.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings private constructor() {

    class Builder {
        fun setMinimumFetchIntervalInSeconds(duration: Long): Builder = this

        fun build() = FirebaseRemoteConfigSettings()
    }
}
