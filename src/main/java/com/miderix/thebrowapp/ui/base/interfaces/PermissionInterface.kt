/*
 * Routes permission requests through a PermissionManager and turns the outcomes into calls to
 * showPermissionRationale. checkPermissions passes the implementer itself as the listener, so the
 * manager's callbacks come back to the overrides at the bottom. checkDeniedPermissions handles raw
 * grant results separately. Implementers supply the manager and the rationale display.
 */
package com.miderix.thebrowapp.ui.base.interfaces

import android.content.pm.PackageManager
import com.miderix.thebrowapp.common.helpers.PermissionManager

interface PermissionInterface : PermissionManager.PermissionListener {

    val permissionManager: PermissionManager

    fun checkPermissions(vararg permissions: String) {
        permissionManager.checkPermissions(arrayOf(*permissions), listener = this)
    }

    // Permanently denied permissions take precedence over ones that only need a rationale.
    fun checkDeniedPermissions(permissions: Array<out String>, grantResults: IntArray) {
        // A permission counts as permanently denied when it was refused and the manager reports no
        // rationale should be shown.
        val deniedAlwaysPermissions = mutableListOf<String>()
        permissions.forEachIndexed { index, permission ->
            if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                if (!permissionManager.checkShouldShowRequestPermissionsRationale(permission)) {
                    deniedAlwaysPermissions.add(permission)
                }
            }
        }
        if (deniedAlwaysPermissions.isNotEmpty()) {
            showPermissionRationale(true)
        } else {
            // With no permanent denials, a second pass looks for refusals that still allow a
            // rationale. If nothing was refused, no rationale is shown at all.
            val deniedPermissions = mutableListOf<String>()
            permissions.forEachIndexed { index, permission ->
                if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                    if (permissionManager.checkShouldShowRequestPermissionsRationale(permission)) {
                        deniedPermissions.add(permission)
                    }
                }
            }
            if (deniedPermissions.isNotEmpty()) {
                showPermissionRationale(false)
            }
        }
    }

    fun showPermissionRationale(isPermanentlyDenied: Boolean = false)

    override fun onPermanentlyDenied() = showPermissionRationale(true)

    override fun onPermissionsDenied(vararg permissions: String) {
        permissionManager.setPermissionsRequested(*permissions)
    }

    /**
     * Uses the default argument, false, meaning a rationale that is not permanent.
     */
    override fun shouldShowRationale() = showPermissionRationale()
}
