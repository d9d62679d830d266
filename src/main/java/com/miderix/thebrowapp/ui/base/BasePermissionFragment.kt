/*
 * Routes runtime permission results for fragments: the lazily built PermissionManager makes the
 * requests, and the result callback calls the PermissionInterface handlers.
 */
package com.miderix.thebrowapp.ui.base

import android.app.Activity
import android.content.pm.PackageManager
import com.miderix.thebrowapp.common.helpers.PermissionManager
import com.miderix.thebrowapp.ui.base.interfaces.PermissionInterface

abstract class BasePermissionFragment<T : BaseViewModel>(
    layoutID: Int
) : BaseFragment<T>(layoutID), PermissionInterface {

    /**
     * The cast needs an attached fragment, since context is null before attachment.
     */
    override val permissionManager: PermissionManager by lazy {
        PermissionManager(
            context as Activity,
            this
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as when the request is interrupted, calls neither handler.
        if (requestCode == PermissionManager.PERMISSION_REQUEST && grantResults.isNotEmpty()) {
            if (grantResults.all { it == PackageManager.PERMISSION_GRANTED } && grantResults.size == permissions.size) {
                onPermissionsGranted()
            } else {
                // For example, with two permissions and results GRANTED and DENIED, only the
                // second permission is passed on.
                val deniedPermissions = permissions.filterIndexed { index, _ ->
                    grantResults[index] == PackageManager.PERMISSION_DENIED
                }
                onPermissionsDenied(*deniedPermissions.toTypedArray())
            }
        }
    }
}
