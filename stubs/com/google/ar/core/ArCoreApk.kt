// Stand-in for ARCore's ArCoreApk: the stand-in camera needs no install, so it reports INSTALLED.
package com.google.ar.core

import android.app.Activity

class ArCoreApk private constructor() {
    enum class InstallStatus { INSTALLED, INSTALL_REQUESTED }

    fun requestInstall(activity: Activity, userRequestedInstall: Boolean): InstallStatus? =
        InstallStatus.INSTALLED

    companion object {
        private val instance = ArCoreApk()

        @JvmStatic
        fun getInstance(): ArCoreApk = instance
    }
}
