/*
 * Chooses how to handle a set of runtime permissions from three inputs: their grant state, the
 * system rationale flag, and a per-permission "requested before" flag kept in SharedPreferences
 * named after the package. checkPermissions drives the flow and ends in exactly one of four
 * outcomes: a listener callback or a new request. requestPermissions never records a request, so
 * callers must call setPermissionsRequested themselves or the permanently-denied branch can never
 * fire.
 */
package com.miderix.thebrowapp.common.helpers

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

open class PermissionManager(private val activity: Activity, private val fragment: Fragment? = null) {

interface PermissionListener {
fun onPermissionsGranted()
fun onPermissionsDenied(vararg permissions: String)
fun shouldShowRationale()
fun onPermanentlyDenied()
}

private fun hasPermissions(vararg permissions: String): Boolean {
for (permission in permissions) {
if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
return false
}
}
return true
}

private fun isAnyDenied(vararg permissions: String): Boolean {
for (permission in permissions) {
if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED) {
return true
}
}
return false
}


private fun isAnyRequestedBefore(vararg permissions: String): Boolean {
for (permission in permissions) {
if (isPermissionRequestedBefore(permission)) {
return true
}
}
return false
}

private fun isPermissionRequestedBefore(permission: String): Boolean {
val sharedPreferences = activity.getSharedPreferences( activity.packageName, Context.MODE_PRIVATE)
return sharedPreferences.getBoolean(permission, false)
}

fun setPermissionsRequested(vararg permissions: String) {
for (permission in permissions) {
setPermissionRequested(permission)
}
}

private fun setPermissionRequested(permission: String) {
val sharedPreferences = activity.getSharedPreferences( activity.packageName, Context.MODE_PRIVATE)
sharedPreferences.edit().putBoolean(permission, true).apply()
}

/**
 * Branch order matters. A permission that is not granted reads as denied, so the next branch
 * applies whenever rationale is showing. Without rationale, a stored flag gives
 * onPermanentlyDenied, and otherwise the last branch requests. Example: on first run there is no
 * flag and no rationale, so it requests.
 */
fun checkPermissions(permissions: Array<String>, listener: PermissionListener) {
if (hasPermissions(*permissions)) {
listener.onPermissionsGranted()
} else if (isAnyDenied(*permissions) && checkShouldShowRequestPermissionsRationale(*permissions)) {
listener.shouldShowRationale()
} else if (isAnyRequestedBefore(*permissions)) {
listener.onPermanentlyDenied()
} else if (isAnyDenied(*permissions) && !checkShouldShowRequestPermissionsRationale(*permissions)) {
requestPermissions(*permissions)
}
}

fun requestPermissions(vararg permissions: String) {
// With a fragment, the result arrives in the fragment's own callback rather than the activity's.
if (fragment != null) {
fragment.requestPermissions(permissions, PERMISSION_REQUEST)
} else {
ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST)
}
}

fun checkShouldShowRequestPermissionsRationale(vararg permissions: String): Boolean {
for (permission in permissions) {
if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
return true
}
}
return false
}

companion object {
/**
 * Shared request code, 320, used by both request paths.
 */
@JvmStatic
val PERMISSION_REQUEST = 320
}
}
