// Stand-in for ARCore's Unavailable*Exception classes (install/compatibility failures when creating a Session).
package com.google.ar.core.exceptions

open class UnavailableException(message: String? = null) : Exception(message)
class UnavailableApkTooOldException : UnavailableException()
class UnavailableArcoreNotInstalledException : UnavailableException()
class UnavailableDeviceNotCompatibleException : UnavailableException()
class UnavailableSdkTooOldException : UnavailableException()
class UnavailableUserDeclinedInstallationException : UnavailableException()
