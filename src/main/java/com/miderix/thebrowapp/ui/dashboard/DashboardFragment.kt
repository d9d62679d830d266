/*
 * Runs the dashboard screen: it observes three streams from a view model shared with the host
 * activity to fill a horizontal campaign list, set the face-analysis card title and reveal a
 * consultation button, and it wires cards and buttons to launch other screens with analytics
 * events. The face-analysis card first goes through the base class's camera permission check,
 * which ends in either onPermissionsGranted or showPermissionRationale. Tapping a campaign sends
 * its product to the details screen as an intent extra.
 */
package com.miderix.thebrowapp.ui.dashboard

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.adapters.CampaignDelegationAdapter
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.helpers.AnalyticsEvent
import com.miderix.thebrowapp.common.openAppSettings
import com.miderix.thebrowapp.common.openLink
import com.miderix.thebrowapp.data.model.recreation.Product
import com.miderix.thebrowapp.ui.augmentation.AugmentationActivity
import com.miderix.thebrowapp.ui.base.BasePermissionFragment
import com.miderix.thebrowapp.ui.face_analysis.FaceAnalysisActivity
import com.miderix.thebrowapp.ui.goldenratio.GoldenRatioActivity
import com.miderix.thebrowapp.ui.mastery.selected.LooksMasteryActivity
import com.miderix.thebrowapp.ui.profile.ProfileActivity
import com.miderix.thebrowapp.ui.recreate.productdetails.ProductDetailsActivity
import com.miderix.thebrowapp.views.divider.VerticalDividerItemDecoration
import kotlinx.android.synthetic.main.fragment_dashboard.view.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class DashboardFragment : BasePermissionFragment<DashboardViewModel>(R.layout.fragment_dashboard) {

    private lateinit var listAdapter: CampaignDelegationAdapter
    /**
     * Koin's sharedViewModel scopes the instance to the host activity, so other fragments of that
     * activity see the same state.
     */
    override val viewModel: DashboardViewModel by sharedViewModel()

    // Permissions needed before opening face analysis or augmentation
    internal val permissions = arrayOf(Manifest.permission.CAMERA)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each emission builds a fresh adapter; the second argument is 1 for a one-item list and 2
        // otherwise, so 3 campaigns pass 2. The list stays hidden until the first emission
        // arrives.
        viewModel.campaigns().observe(viewLifecycleOwner, Observer { list ->
            listAdapter = CampaignDelegationAdapter({ viewProduct(it) }, if (list.size == 1) 1 else 2)
            requireView().campaignList.apply {
                visibility = View.VISIBLE
                adapter = listAdapter
                listAdapter.setItems(list)
            }
        })

        // Once a face is analyzed, the card's title switches to the augmentation text, matching
        // the screen that onPermissionsGranted opens.
        viewModel.faceAnalyzed().observe(viewLifecycleOwner, Observer {
            requireView().faceAnalysisTitleTxt.setText(if (it) R.string.dashboard_augmentation_title else R.string.dashboard_face_analysis_title)
        })

        // The button stays hidden until a consultation is emitted; each emission replaces the
        // listener, so a tap opens the latest URL.
        viewModel.consultation().observe(viewLifecycleOwner, Observer { consultation ->
            requireView().appointmentBtn.visibility = View.VISIBLE
            requireView().appointmentBtn.setOnClickListener {
                trackEvent(AnalyticsEvent.DashboardClickSupport())
                activity?.openLink(url = consultation.url)
            }
        })

        // The layout manager and divider are set once here, before any data arrives; the observer
        // above only swaps the adapter.
        with(requireView().campaignList) {
            val context = requireContext()
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            addItemDecoration(
                    VerticalDividerItemDecoration.Builder(context)
                            .color(Color.TRANSPARENT)
                            .sizeResId(R.dimen.small_margin)
                            .build()
            )
            setHasFixedSize(true)
        }

        // No screen is opened directly: the permission flow calls back into onPermissionsGranted
        // or showPermissionRationale.
        requireView().faceAnalysisCard.setOnClickListener { checkPermissions(*permissions) }
        requireView().recreateCard.setOnClickListener {
            trackEvent(AnalyticsEvent.DashboardClickLooks())
            startActivity(Intent(activity, LooksMasteryActivity::class.java))
        }
        requireView().conceptCard.setOnClickListener {
            trackEvent(AnalyticsEvent.DashboardClickGoldenRatio())
            startActivity(Intent(activity, GoldenRatioActivity::class.java))
        }
        requireView().profileBtn.setOnClickListener {
            startActivity(Intent(context, ProfileActivity::class.java))
        }
    }

    /**
     * A null product still starts the details screen, with an empty name in the event and a null
     * extra.
     */
    private fun viewProduct(product: Product?) {
        trackEvent(AnalyticsEvent.DashboardClickNewProduct(product?.name ?: ""))
        val intent = Intent(activity, ProductDetailsActivity::class.java)
        intent.putExtra(Constants.PRODUCT, product)
        startActivity(intent)
    }

    /**
     * When the denial is permanent, the positive button opens the app settings instead of asking
     * again; otherwise it re-requests the same camera permission through permissionManager.
     */
    override fun showPermissionRationale(isPermanentlyDenied: Boolean) {
        AlertDialog.Builder(requireContext())
                .setTitle(if (isPermanentlyDenied) R.string.permission_permanently_denied_title else R.string.permission_denied_title)
                .setMessage(if (isPermanentlyDenied) R.string.permission_permanently_denied_msg else R.string.permission_denied_msg)
                .setNegativeButton(R.string.permission_denied_deny_button) { dialog, _ -> dialog.dismiss() }
                .setPositiveButton(if (isPermanentlyDenied) R.string.permission_permanently_denied_settings_button else R.string.permission_denied_allow_button) { dialog, _ ->
                    dialog?.dismiss()
                    if (isPermanentlyDenied) activity?.openAppSettings() else permissionManager.requestPermissions(*permissions)
                }
                .show()
    }

    /**
     * The target screen is chosen from hasAnalyzedFace() at grant time, not from the displayed
     * title, and the analytics event matches that choice.
     */
    override fun onPermissionsGranted() {
        val activityClass = if (viewModel.hasAnalyzedFace()) {
            trackEvent(AnalyticsEvent.DashboardClickAugmentation())
            AugmentationActivity::class.java
        } else {
            trackEvent(AnalyticsEvent.DashboardClickFaceAnalysis())
            FaceAnalysisActivity::class.java
        }
        startActivity(Intent(activity, activityClass))
    }
}
