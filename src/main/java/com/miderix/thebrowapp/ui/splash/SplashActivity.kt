/*
 * Plays a splash animation and then opens either the dashboard or the tour, chosen by the
 * onboarding flag from SplashViewModel. onCreate observes the view model's LiveData; for each
 * value it picks the target screen, attaches an end listener to the Lottie view and starts
 * playback, so navigation waits for the animation to end.
 */
package com.miderix.thebrowapp.ui.splash

import android.animation.Animator
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.mvvm.ViewModelSetter
import com.miderix.thebrowapp.ui.dashboard.DashboardActivity
import com.miderix.thebrowapp.ui.nickel_tour.NickelTourActivity
import com.airbnb.lottie.LottieAnimationView
import org.koin.androidx.viewmodel.ext.android.viewModel

class SplashActivity : AppCompatActivity(R.layout.activity_splash),
    ViewModelSetter<SplashViewModel> {

    override val viewModel by viewModel<SplashViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // True means onboarding was already used, so the tour is skipped and the dashboard opens.
        viewModel.onBoardingChecked().observe(this, { onBoardingWasUsed ->
            val next = if (onBoardingWasUsed) {
                DashboardActivity::class.java
            } else {
                NickelTourActivity::class.java
            }

            findViewById<LottieAnimationView>(R.id.animation).addAnimatorListener(object :
                Animator.AnimatorListener {
                override fun onAnimationEnd(animator: Animator) {
                    // code after animation ends
                    startActivity(Intent(this@SplashActivity, next))
                    finish()
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {
                }
            })
            // The listener is attached before playback starts so the end event cannot be missed.
            findViewById<LottieAnimationView>(R.id.animation).playAnimation()
        })
    }
}
