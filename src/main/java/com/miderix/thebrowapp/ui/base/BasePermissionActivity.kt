package com.miderix.thebrowapp.ui.base

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import androidx.annotation.StringRes
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.helpers.PermissionManager
import com.miderix.thebrowapp.common.openAppSettings
import com.miderix.thebrowapp.ui.base.interfaces.PermissionInterface

/**
 * Subclasses list the permissions they need, and the result callbacks route into
 * PermissionInterface.
 */
abstract class BasePermissionActivity<T : BaseViewModel>(
    layoutID: Int
) : BaseActivity<T>(layoutID), PermissionInterface {
    override val permissionManager: PermissionManager by lazy { PermissionManager(this) }

    abstract val permissions: Array<String>

    //Title of the rationale dialog shown if at-least one of the permissions is permanently denied.
    @StringRes
    private val permanentlyDeniedTitleResId: Int = R.string.permission_permanently_denied_title

    //Message of the rationale dialog shown if at-least one of the permissions is permanently denied.
    @StringRes
    private val permanentlyDeniedMsgResId: Int = R.string.permission_permanently_denied_msg

    //Text of the settings button on rationale dialog shown if at-least one of the permissions is permanently denied.
    @StringRes
    private val permanentlyDeniedSettingsBtnResId: Int =
        R.string.permission_permanently_denied_settings_button

    //Title of the rationale dialog shown if all the permissions are denied without the don't ask again checkbox.
    @StringRes
    private val deniedTitleResId: Int = R.string.permission_denied_title

    //Message of the rationale dialog shown if all the permissions are denied without the don't ask again checkbox.
    @StringRes
    private val deniedMsgResId: Int = R.string.permission_denied_msg

    //Text of the allow button on rationale dialog shown if all the permissions are denied without the don't ask again checkbox.
    @StringRes
    private val deniedAllowBtnResId: Int = R.string.permission_denied_allow_button


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults means the request was interrupted. It counts as neither grant nor
        // denial, so nothing is called.
        if (requestCode == PermissionManager.PERMISSION_REQUEST && grantResults.isNotEmpty()) {
            // Granted only if every entry is granted and every requested permission has a result.
            if (grantResults.all { it == PackageManager.PERMISSION_GRANTED } && grantResults.size == permissions.size) {
                onPermissionsGranted()
            } else {
                // Only entries explicitly PERMISSION_DENIED are passed on.
                val deniedPermissions = permissions.filterIndexed { index, _ ->
                    grantResults[index] == PackageManager.PERMISSION_DENIED
                }
                onPermissionsDenied(*deniedPermissions.toTypedArray())
            }
        }
    }

    /**
     * Permanently denied leads to app settings, since the system will no longer prompt. Otherwise
     * the system prompt is requested again.
     */
    override fun showPermissionRationale(isPermanentlyDenied: Boolean) {
        @StringRes val title: Int
        @StringRes val message: Int
        @StringRes val positiveButton: Int
        val listener: DialogInterface.OnClickListener

        if (isPermanentlyDenied) {
            title = permanentlyDeniedTitleResId
            message = permanentlyDeniedMsgResId
            positiveButton = permanentlyDeniedSettingsBtnResId
            listener = DialogInterface.OnClickListener { dialog, _ ->
                dialog?.dismiss()
                openAppSettings()
            }
        } else {
            title = deniedTitleResId
            message = deniedMsgResId
            positiveButton = deniedAllowBtnResId
            listener = DialogInterface.OnClickListener { dialog, _ ->
                dialog?.dismiss()
                // This is the class property, so the full set is re-requested, not only the denied
                // ones.
                permissionManager.requestPermissions(*permissions)
            }
        }

        // Deny just closes the dialog and reports nothing further.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(R.string.permission_denied_deny_button) { dialog, _ ->
                dialog.dismiss()
            }
            .setPositiveButton(positiveButton, listener)
            .show()
    }
}
