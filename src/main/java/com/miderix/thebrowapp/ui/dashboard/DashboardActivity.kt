/*
 * Hosts the dashboard's bottom navigation over a navigation host fragment and sends the mirror
 * item, which has no destination in the graph, to a flow outside it. Tapping mirror asks the view
 * model whether the intro was shown, and the observed answer either runs the camera permission
 * check or opens the intro screen. Granted permissions open the recreate screen with the survey's
 * technique id.
 */
package com.miderix.thebrowapp.ui.dashboard

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.helpers.AnalyticsEvent
import com.miderix.thebrowapp.ui.base.BasePermissionActivity
import com.miderix.thebrowapp.ui.introduction.IntroRecreationActivity
import com.miderix.thebrowapp.ui.recreate.RecreateActivity
import kotlinx.android.synthetic.main.activity_dashboard.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class DashboardActivity : BasePermissionActivity<DashboardViewModel>(R.layout.activity_dashboard) {

    private lateinit var navController: NavController

    override val viewModel: DashboardViewModel by viewModel()
    override val rootView: View get() = root
    override val permissions = arrayOf(
        android.Manifest.permission.CAMERA
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val navHostFragment = supportFragmentManager.findFragmentById(R.id.fragNavHost) as NavHostFragment
        navController = navHostFragment.navController
        NavigationUI.setupWithNavController(bottomNavigationView, navHostFragment.navController)

        viewModel.infoShown().observe(this, Observer { infoShown ->
            if (infoShown) {
                checkPermissions(*permissions)
            } else {
                val intent = Intent(this, IntroRecreationActivity::class.java)
                intent.putExtra(Constants.TECHNIQUE_ID, viewModel.getTechniqueIdFromSurvey())
                startActivity(intent)
            }
        })

        bottomNavigationView.setOnNavigationItemSelectedListener { item ->
            val navigationResult = NavigationUI.onNavDestinationSelected(item, navController)
            if (!navigationResult) {
                if (item.itemId == R.id.mirror) {
                    viewModel.checkIfIntroShown()
                }
            }
            // Returning the navigation result keeps the mirror item from being shown as selected,
            // so the highlighted tab stays on the current destination.
            navigationResult
        }

        // Once a reselection listener is set, tapping the current tab no longer calls the
        // selection listener, so it neither navigates again nor repeats the mirror check.
        bottomNavigationView.setOnNavigationItemReselectedListener { _ ->
            // Do Nothing
        }
    }

    override fun onResume() {
        super.onResume()
        trackScreen(R.string.analytics_dashboard)
        // Runs on every resume, including returns from the intro and recreate screens.
        viewModel.syncEmail()
        viewModel.syncFeedback()
    }

    override fun onPermissionsGranted() {
        trackEvent(AnalyticsEvent.DashboardClickLooks())
        val intent = Intent(this, RecreateActivity::class.java)
        intent.putExtra(Constants.TECHNIQUE_ID, viewModel.getTechniqueIdFromSurvey())
        startActivity(intent)
    }
}
