/*
 * Shows the user's name and email from ProfileViewModel and sends taps on each area to another
 * screen. Name and email edits go through onboarding screens started for a result. When one
 * returns RESULT_OK, onActivityResult asks the view model to re-read the stored value, and the
 * observers set up in onCreate then update the text. The survey, tour and feedback taps record an
 * analytics event before opening their screen. The privacy, terms and accessibility taps open
 * WebActivity instead. The camera permission is declared for the base class, and
 * onPermissionsGranted launches face analysis.
 */
package com.miderix.thebrowapp.ui.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.helpers.AnalyticsEvent
import com.miderix.thebrowapp.common.helpers.getThemeColor
import com.miderix.thebrowapp.ui.base.BasePermissionActivity
import com.miderix.thebrowapp.ui.face_analysis.FaceAnalysisActivity
import com.miderix.thebrowapp.ui.feedback_form.FeedbackFormActivity
import com.miderix.thebrowapp.ui.nickel_tour.NickelTourActivity
import com.miderix.thebrowapp.ui.onboarding.OnBoardingEmailActivity
import com.miderix.thebrowapp.ui.onboarding.OnBoardingNameActivity
import com.miderix.thebrowapp.ui.survey.SurveyActivity
import com.miderix.thebrowapp.ui.web.WebActivity
import kotlinx.android.synthetic.main.activity_profile.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class ProfileActivity : BasePermissionActivity<ProfileViewModel>(R.layout.activity_profile) {

    override val viewModel: ProfileViewModel by viewModel()
    /**
     * The base class reads this list; CAMERA is the only permission requested here.
     */
    override val permissions: Array<String> = arrayOf(Manifest.permission.CAMERA)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }

        // tint navigation icon to accent color
        findViewById<Toolbar>(R.id.toolbar).navigationIcon?.setTint(
            this.getThemeColor(R.attr.colorAccent)
        )

        // init name & email
        viewModel.name().observe(this, Observer {
            // An empty name shows the placeholder text, but the name area stays tappable either
            // way.
            nameTxt.text = if (it.isNotEmpty()) it else getString(R.string.profile_name_placeholder)
        })
        viewModel.email().observe(this, Observer {
            // An empty email shows the placeholder and makes the area open email onboarding. Once
            // the email is non-empty, the listener is removed so the area no longer opens it. Each
            // emission sets the listener again, so it always matches the latest value.
            if (it.isNotEmpty()) {
                emailTxt.text = it
                emailArea.setOnClickListener(null)
            } else {
                emailTxt.text = getString(R.string.profile_email_placeholder)
                emailArea.setOnClickListener {
                    goToOnboarding(Constants.REQ_CODE_USER_EMAIL_UPDATE, OnBoardingEmailActivity::class.java)
                }
            }
        })

        // set clicks
        nameArea.setOnClickListener {
            // Unlike the email area, this always opens name onboarding, even when a name already
            // exists.
            goToOnboarding(Constants.REQ_CODE_USER_NAME_UPDATE, OnBoardingNameActivity::class.java)
        }

        surveyArea.setOnClickListener {
            trackEvent(AnalyticsEvent.ProfileClickQuiz())
            // openActivity adds FROM_PROFILE = true to the intent.
            openActivity(SurveyActivity::class.java)
        }

        nickelArea.setOnClickListener {
            trackEvent(AnalyticsEvent.ProfileClickTour())
            openActivity(NickelTourActivity::class.java)
        }

        feedbackArea.setOnClickListener {
            trackEvent(AnalyticsEvent.ProfileClickFeedback())
            // This is started directly, not through openActivity, so the feedback form gets no
            // FROM_PROFILE extra.
            startActivity(Intent(this, FeedbackFormActivity::class.java))
        }

        privacyArea.setOnClickListener { openPrivacyPolicy() }

        tcArea.setOnClickListener { openTermsAndCond() }

        accessibilityArea.setOnClickListener { openAccessibility() }
    }

    override fun onResume() {
        super.onResume()
        // The screen is tracked on every resume, including returns from the screens opened here,
        // not just on first creation.
        trackScreen(R.string.analytics_profile)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // handle sub-screens results (email onboarding, name onboarding)
        when {
            // The request codes must match those passed to goToOnboarding. Only RESULT_OK
            // re-reads the stored value, so a cancelled onboarding leaves the shown text
            // unchanged.
            resultCode == Activity.RESULT_OK && requestCode == Constants.REQ_CODE_USER_EMAIL_UPDATE -> {
                viewModel.refreshEmail()
            }
            resultCode == Activity.RESULT_OK && requestCode == Constants.REQ_CODE_USER_NAME_UPDATE -> {
                viewModel.refreshName()
            }
        }
    }

    /**
     * This getter runs findViewById on each access rather than caching the view.
     */
    override val rootView: View get() = findViewById(R.id.rootView)

    /**
     * Launches face analysis with request code REQ_CODE_USER_FACE_ANALYSIS.
     */
    override fun onPermissionsGranted() {
        // This records the dashboard face-analysis event, not a profile-specific one.
        trackEvent(AnalyticsEvent.DashboardClickFaceAnalysis())
        // onActivityResult below has no branch for REQ_CODE_USER_FACE_ANALYSIS, so only super sees
        // this result.
        startActivityForResult(
            Intent(this, FaceAnalysisActivity::class.java),
            Constants.REQ_CODE_USER_FACE_ANALYSIS
        )
    }

    private fun openActivity(destinationActivity: Class<*>) {
        Intent(this, destinationActivity).apply {
            putExtra(Constants.FROM_PROFILE, true)
            startActivity(this)
        }
    }

    private fun goToOnboarding(requestCode: Int, destinationActivity: Class<*>) {
        val intent = Intent(this, destinationActivity)
        // PROFILE_TAG_EDIT = true is set on every onboarding launch from here, and requestCode is
        // what onActivityResult uses to pick which value to refresh.
        intent.putExtra(Constants.PROFILE_TAG_EDIT, true)
        startActivityForResult(intent, requestCode)
    }

    private fun openPrivacyPolicy() {
        openWebActivity(
            R.string.privacy_policy_url,
            R.string.privacy_policy_title,
            R.string.analytics_privacy_policy
        )
    }

    private fun openTermsAndCond() {
        openWebActivity(
            R.string.terms_and_conditions_url,
            R.string.terms_and_conditions_title,
            R.string.analytics_terms_conditions
        )
    }

    private fun openAccessibility() {
        openWebActivity(
            R.string.accessibility_url,
            R.string.accessibility_title,
            R.string.analytics_accessibility_conditions
        )
    }

    private fun openWebActivity(urlRes: Int, titleRes: Int, analyticsRes: Int) {
        Intent(this, WebActivity::class.java).apply {
            // The extras hold resource ids as Ints, not resolved strings or URLs.
            putExtra(Constants.WEB_URL, urlRes)
            putExtra(Constants.WEB_TITLE, titleRes)
            putExtra(Constants.WEB_ANALYTICS, analyticsRes)
            startActivity(this)
        }
    }
}
