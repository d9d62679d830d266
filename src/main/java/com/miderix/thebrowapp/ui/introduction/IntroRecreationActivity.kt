/*
 * Intro shown before the recreate screen. It records that the intro was seen, and on a camera
 * grant it opens the recreate screen for a result, forwarding its own extras. A RESULT_OK reply
 * closes the flow, and any other reply backs out. A permission denial simply finishes this screen.
 */
package com.miderix.thebrowapp.ui.introduction

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.finishActivity as finishWithResult
import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.miderix.thebrowapp.ui.dashboard.DashboardActivity
import com.miderix.thebrowapp.ui.recreate.RecreateActivity
import org.koin.android.ext.android.inject

class IntroRecreationActivity : BaseIntroActivity() {

    private val sharedPreferencesManager: SharedPreferencesManager by inject()

    @StringRes
    override fun getScreenNameResId(): Int = R.string.analytics_recreation_intro

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_intro_recreation)
        findViewById<TextView>(R.id.titleTxt).setText(R.string.intro_recreation_title)
        findViewById<TextView>(R.id.messageTxt).setText(R.string.intro_recreation_message)

        // Set on every creation, even if the user never presses Continue.
        sharedPreferencesManager.mirrorIntroShown = true
    }

    override fun onPermissionsDenied(vararg permissions: String) {
        super.onPermissionsDenied(*permissions)
        finish()
    }

    override fun onPermissionsGranted() {
        val mirrorIntent = Intent(this, RecreateActivity::class.java)
        // Copies the extras of the intent that launched this screen, so the recreate screen
        // receives the same inputs.
        mirrorIntent.putExtras(intent)
        // REQ_CODE_FINISH must match the check in onActivityResult.
        startActivityForResult(mirrorIntent, Constants.REQ_CODE_FINISH)
    }

    private fun close() {
        // As task root there is no caller to return to, so the dashboard is started before
        // finishing.
        if (isTaskRoot) {
            startActivity(Intent(this, DashboardActivity::class.java))
            finish()
        } else {
            // Aliased so the extension is used instead of Activity.finishActivity(requestCode)
            finishWithResult(Activity.RESULT_OK)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes only reach the super call.
        if (requestCode == Constants.REQ_CODE_FINISH) {
            if (resultCode == Activity.RESULT_OK) {
                close()
            } else {
                // Any other result code, such as RESULT_CANCELED, backs out of this screen.
                onBackPressed()
            }
        }
    }

}
