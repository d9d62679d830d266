/*
 * Runs segmentation and shows a blurred image under a looping loader, then opens
 * AugmentationActivity. The launching intent goes to the view model before runSegmentation starts.
 * The loader's repeat callback and the result's success branch each set their own AtomicBoolean
 * and call finishedAnalysis. finishedAnalysis moves on only when both flags are true, so whichever
 * event comes second triggers it. On error the loader pauses and a dialog shows, and dismissing
 * that dialog closes the activity.
 */
package com.miderix.thebrowapp.ui.face_analysis

import android.animation.Animator
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.BlurBuilder
import com.miderix.thebrowapp.ui.augmentation.AugmentationActivity
import com.miderix.thebrowapp.ui.base.BaseActivity
import kotlinx.android.synthetic.main.activity_analyze_image.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.concurrent.atomic.AtomicBoolean

class AnalyzeImageActivity : BaseActivity<AnalyzeImageViewModel>(R.layout.activity_analyze_image) {

    private val screenName = R.string.analytics_fa_image_capture

    override val viewModel: AnalyzeImageViewModel by viewModel()

    /**
     * Set on the first loop and never reset. It is internal, so code outside this class can also
     * set it or read it.
     */
    internal var animationLoopedOnce = AtomicBoolean(false)
    private var completedAnalysis = AtomicBoolean(false)

    override val rootView: View get() = findViewById(R.id.rootView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel.setData(intent)

        // onAnimationRepeat fires at the end of each loop. For example, if the analysis finishes
        // halfway through the first loop, navigation waits until that loop ends.
        loader.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
                animationLoopedOnce.set(true)
                finishedAnalysis()
            }

            override fun onAnimationEnd(animation: Animator) {}
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationStart(animation: Animator) {}
        })
        // handle takes three lambdas. The first shows a blurred image and tracks the loading
        // screen, the second marks completion, and the third reports an error.
        viewModel.result().observe(this, Observer { result ->
            result.handle({
                trackScreen(R.string.analytics_fa_loading)
                image.setImageBitmap(
                    BlurBuilder.blur(
                        this,
                        it
                    )
                )
            }, {
                completedAnalysis.set(true)
                finishedAnalysis()
            }, {
                loader.pauseAnimation()
                AlertDialog.Builder(this).setTitle(R.string.confirm_image_error_title)
                    .setMessage(R.string.confirm_image_error_message).setPositiveButton(
                    R.string.alert_ok
                ) { dialog, which -> dialog.dismiss() }.setOnDismissListener { finish() }
                    .show()
            })
        })
        viewModel.runSegmentation()
    }


    // Moves on only once the analysis is done and the loader has played at least once
    internal fun finishedAnalysis() {
        if (completedAnalysis.get() && animationLoopedOnce.get()) {
            loader.pauseAnimation()
            val intent = Intent(this, AugmentationActivity::class.java).apply {
                // These flags clear the whole task, so back from AugmentationActivity cannot
                // return to this screen or to the screens below it.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            startActivity(intent)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Tracked on every resume, not only the first one.
        trackScreen(screenName)
    }

    companion object {
        val TAG: String = AnalyzeImageActivity::class.java.simpleName
    }
}
