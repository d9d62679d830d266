/*
 * Shows the list of looks. A row's button starts a five-second countdown, shown in a progress
 * pop-up, before the recreate flow begins. When the countdown ends, the view model is asked
 * whether the recreate intro was already shown. That answer arrives through recreateInfoShown. If
 * the intro was not shown, the intro screen opens. If it was, the camera permission is checked,
 * and a grant opens RecreateActivity for the selected look's technique. Closing the pop-up,
 * denying the permission or stopping the activity cancels the countdown, so the flow does not
 * continue in the background.
 */
package com.miderix.thebrowapp.ui.mastery.selected

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.lifecycle.Observer
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.adapters.LookVerticalDelegationAdapter
import com.miderix.thebrowapp.adapters.MasteryDelegationAdapter
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.displayInformativePopUp
import com.miderix.thebrowapp.common.helpers.AnalyticsEvent
import com.miderix.thebrowapp.common.helpers.PermissionManager
import com.miderix.thebrowapp.common.openAppSettings
import com.miderix.thebrowapp.data.model.Mastery
import com.miderix.thebrowapp.data.model.recreation.Look
import com.miderix.thebrowapp.ui.base.interfaces.PermissionInterface
import com.miderix.thebrowapp.ui.base.interfaces.PopUpInterface
import com.miderix.thebrowapp.ui.introduction.IntroRecreationActivity
import com.miderix.thebrowapp.ui.recreate.RecreateActivity

class LooksMasteryActivity : VerticalMasteryActivity<Look>(), PermissionInterface, PopUpInterface {
    /**
     * This is the full countdown length in milliseconds, and doOnTick uses it as the progress
     * bar's full scale.
     */
    override val timerMillis = 5000L
    override var countDownTimer: CountDownTimer? = null
    override val permissionManager: PermissionManager by lazy {
        PermissionManager(this)
    }

    /**
     * Only the camera is requested here. The same array is reused when the rationale dialog asks
     * again.
     */
    internal val permissions = arrayOf(Manifest.permission.CAMERA)

    override val listAdapter: MasteryDelegationAdapter<Look> by lazy {
        LookVerticalDelegationAdapter(::buttonClick, ::videoClick)
    }

    override val titleRes: Int get() {
        return R.string.mastery_looks_second_title
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel.looks().observe(this, Observer {
            dismissLoader()
            listAdapter.setItems(it)

            val scrollPos = it.indexOfFirst { item -> item.id == (intent.extras?.getInt(Constants.LOOK_ID) ?: 0) }
            linearLayoutManager.scrollToPosition(scrollPos)
        })

        // This branch fires only after the countdown finishes and checkIfInfoShown reports back.
        // selectedLook must already have been set by buttonClick, because both branches read its
        // techniqueId.
        viewModel.recreateInfoShown().observe(this, Observer {
            if (it) {
                checkPermissions(*permissions)
            } else {
                val intent = Intent(this, IntroRecreationActivity::class.java)
                intent.putExtra(Constants.TECHNIQUE_ID, viewModel.selectedLook.techniqueId)
                startActivity(intent)
            }
        })

        showLoader()

        // The pop-up's close button stops the countdown before doOnFinish can start the permission
        // or intro step.
        findViewById<ImageButton>(R.id.popUpCloseBtn).setOnClickListener {
            trackEvent(AnalyticsEvent.CloseModal(R.string.analytics_mastery_list))
            cancelTimer()
        }
    }

    /**
     * Cancelling here keeps a running countdown from finishing while the activity is off screen.
     * Without it, the countdown could open another screen from the background.
     */
    override fun onStop() {
        super.onStop()

        cancelTimer()
    }

    override fun showPermissionRationale(
            isPermanentlyDenied: Boolean
    ) {
        // Both branches build an Array<Any> so the four values can be destructured together.
        // Because of that, each value has to be cast back to its real type below. A permanent
        // denial sends the user to the app settings, while a normal denial simply asks for the
        // permission again.
        val (title, message, positiveButtonText, positiveButtonClick) = if (isPermanentlyDenied) {
            arrayOf(
                    R.string.permission_permanently_denied_title,
                    R.string.permission_permanently_denied_msg,
                    R.string.permission_permanently_denied_settings_button,
                    DialogInterface.OnClickListener { dialog, _ ->
                        dialog?.dismiss()
                        openAppSettings()
                    }
            )
        } else {
            arrayOf(
                    R.string.permission_denied_title,
                    R.string.permission_denied_msg,
                    R.string.permission_denied_allow_button,
                    DialogInterface.OnClickListener { dialog, _ ->
                        dialog?.dismiss()
                        permissionManager.requestPermissions(*permissions)
                    }
            )
        }

        // The deny button is the same in both cases and also cancels the countdown, ending the
        // flow started by buttonClick.
        AlertDialog.Builder(this)
                .setTitle(title as Int)
                .setMessage(message as Int)
                .setNegativeButton(R.string.permission_denied_deny_button) { dialog, _ ->
                    dialog.dismiss()
                    cancelTimer()
                }
                .setPositiveButton(positiveButtonText as Int, positiveButtonClick as DialogInterface.OnClickListener)
                .show()
    }

    override fun onPermissionsGranted() {
        val intent = Intent(this, RecreateActivity::class.java)
        intent.putExtra(Constants.TECHNIQUE_ID, viewModel.selectedLook.techniqueId)
        startActivity(intent)
    }

    /**
     * The bar shows elapsed time, not time remaining. For example, with 3200 ms left of 5000, the
     * progress is set to 1800.
     */
    override fun doOnTick(millisUntilFinished: Long) {
        val progress = timerMillis - millisUntilFinished
        findViewById<ProgressBar>(R.id.progressBar).progress = progress.toInt()
    }

    /**
     * The result of this call comes back through the recreateInfoShown observer registered in
     * onCreate.
     */
    override fun doOnFinish() {
        viewModel.checkIfInfoShown()
    }

    override fun displayPopUp(visibility: Boolean) {
        this.displayInformativePopUp(visible = visibility)
    }

    private fun buttonClick(item: Mastery) {
        val look = item as Look
        this.trackEvent(
                AnalyticsEvent.MasteryCta(
                        getString(R.string.analytics_mastery_mirror),
                        look.video?.title
                )
        )
        // The look is stored before the timer starts, so that the later steps can read its
        // techniqueId.
        viewModel.setItem(look)
        startTimer()
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        when (requestCode) {
            PermissionManager.PERMISSION_REQUEST -> {
                // An empty result array is skipped without calling either callback, so the
                // countdown is not cancelled by this method.
                if (grantResults.isNotEmpty()) {
                    // The permissions used here come from this method's parameter, which shadows
                    // the field. A grant counts only when every result is PERMISSION_GRANTED and
                    // one result exists for each permission.
                    if (grantResults.all { it == PackageManager.PERMISSION_GRANTED } && grantResults.size == permissions.size) {
                        onPermissionsGranted()
                    } else {
                        // Only the permissions at indexes marked PERMISSION_DENIED are passed on.
                        // For example, with results [GRANTED, DENIED], only the second permission
                        // is reported as denied.
                        val deniedPermissions = permissions
                                .filterIndexed { index, _ ->
                                    grantResults[index] == PackageManager.PERMISSION_DENIED
                                }
                        onPermissionsDenied(*deniedPermissions.toTypedArray())
                    }
                }
            }
            else -> {
                // Ignore all other requests
            }
        }
    }

    override fun onPermissionsDenied(
            vararg permissions: String
    ) {
        // The default handling from PermissionInterface runs first, and then the countdown is
        // cancelled.
        super<PermissionInterface>.onPermissionsDenied(*permissions)
        cancelTimer()
    }
}
