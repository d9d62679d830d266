/*
 * Base for intro screens sharing the activity_intro layout. The Continue button asks for the
 * camera permission through the inherited permission check, and every resume reports the screen
 * name that the subclass supplies.
 */
package com.miderix.thebrowapp.ui.introduction

import android.Manifest
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.annotation.StringRes
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.ui.base.BasePermissionActivity
import com.miderix.thebrowapp.ui.base.DummyViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class BaseIntroActivity : BasePermissionActivity<DummyViewModel>(R.layout.activity_intro) {
    override val viewModel: DummyViewModel by viewModel()

    /**
     * The only permission requested; the Continue handler spreads this array into the vararg
     * check.
     */
    override val permissions: Array<String> = arrayOf(Manifest.permission.CAMERA)

    override val rootView: View
        get() = findViewById(R.id.rootView)

    /**
     * Read on every onResume, so it must return a valid string resource.
     */
    @StringRes
    abstract fun getScreenNameResId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<Button>(R.id.continueBtn).setOnClickListener {
            checkPermissions(*permissions)
        }
    }

    override fun onResume() {
        super.onResume()
        trackScreen(getScreenNameResId())
    }
}
