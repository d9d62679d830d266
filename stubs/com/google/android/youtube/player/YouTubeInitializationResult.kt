// Stand-in for the YouTube Android Player API's YouTubeInitializationResult: why a player could not be initialised.
package com.google.android.youtube.player

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog

enum class YouTubeInitializationResult {
    SERVICE_MISSING,
    SERVICE_VERSION_UPDATE_REQUIRED,
    SERVICE_DISABLED,
    NETWORK_ERROR;

    /**
     * Only a missing, outdated or disabled YouTube service can be fixed by the user.
     */
    val isUserRecoverableError: Boolean
        get() = this == SERVICE_MISSING || this == SERVICE_VERSION_UPDATE_REQUIRED || this == SERVICE_DISABLED

    /**
     * A dialog naming the error; [requestCode] is the code the fix would report back with.
     */
    fun getErrorDialog(activity: Activity, requestCode: Int): Dialog =
        AlertDialog.Builder(activity)
            .setMessage("YouTube player unavailable: $name")
            .setPositiveButton(android.R.string.ok, null)
            .create()
}
