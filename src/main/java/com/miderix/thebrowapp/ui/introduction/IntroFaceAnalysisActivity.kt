/*
 * Intro screen for face analysis that fills the shared intro layout with its own icon, title,
 * message and button label. Both permission outcomes finish this screen after starting the next
 * one: a grant opens face analysis and a denial opens the dashboard, so Back never returns here.
 */
package com.miderix.thebrowapp.ui.introduction

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.ui.dashboard.DashboardActivity
import com.miderix.thebrowapp.ui.face_analysis.FaceAnalysisActivity

class IntroFaceAnalysisActivity : BaseIntroActivity() {

    override fun onPermissionsGranted() {
        startActivity(Intent(this, FaceAnalysisActivity::class.java))
        finish()
    }

    override fun onPermissionsDenied(vararg permissions: String) {
        // The inherited denial handling runs before navigating away.
        super.onPermissionsDenied(*permissions)
        startActivity(Intent(this, DashboardActivity::class.java))
        finish()
    }

    /**
     * No rationale is shown here, whether or not the denial is permanent.
     */
    override fun showPermissionRationale(isPermanentlyDenied: Boolean) {}

    @StringRes
    override fun getScreenNameResId(): Int = R.string.analytics_fa_intro

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate wires the Continue button first; the lines below only change what the
        // shared views show.
        super.onCreate(savedInstanceState)
        findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_intro_face_analysis)
        findViewById<TextView>(R.id.titleTxt).setText(R.string.intro_face_analysis_title)
        findViewById<TextView>(R.id.messageTxt).setText(R.string.intro_face_analysis_message)
        findViewById<Button>(R.id.continueBtn).setText(R.string.intro_face_analysis_continue)
    }
}
