package com.miderix.thebrowapp.ui.base

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import androidx.annotation.LayoutRes
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.finishActivity
import com.miderix.thebrowapp.ui.dashboard.DashboardActivity

abstract class BaseToolbarActivity<T : BaseViewModel>(@LayoutRes layoutId: Int) :
    BaseActivity<T>(layoutId) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout behind layoutId must contain R.id.closeBtn; otherwise closeBtn is null and
        // setting the listener throws.
        val closeBtn = findViewById<ImageButton>(R.id.closeBtn)
        closeBtn.setOnClickListener {
            close()
        }
    }

    /**
     * As task root, finishing alone would leave no screen, so the dashboard is started first.
     * Otherwise RESULT_OK goes back to the caller.
     */
    private fun close() {
        if (isTaskRoot) {
            startActivity(Intent(this, DashboardActivity::class.java))
            finish()
        } else {
            finishActivity(Activity.RESULT_OK, null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A child started with REQ_CODE_FINISH that returns RESULT_OK closes this screen too, so
        // one close unwinds the chain.
        if (requestCode == Constants.REQ_CODE_FINISH && resultCode == Activity.RESULT_OK) {
            close()
        }
    }

    override fun onBackPressed() {
        if (isTaskRoot) {
            startActivity(Intent(this, DashboardActivity::class.java))
            finish()
        } else {
            super.onBackPressed()
        }
    }
}
