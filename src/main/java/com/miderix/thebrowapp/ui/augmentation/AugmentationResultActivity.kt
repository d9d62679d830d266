/*
 * Shows the augmented photo cached under Constants.PHOTO_AUGMENTATION, the key
 * AugmentationViewModel.saveImageToCache writes with, and offers share, tutorial and recreate
 * actions. onCreate styles the toolbar, hides the close button, wires the listeners and then loads
 * the file with Picasso. The recreate button stores the EyebrowData from the launching intent as
 * the preferred look before it opens the recreate flow. It opens the intro screen instead until
 * the mirror intro flag is set.
 */
package com.miderix.thebrowapp.ui.augmentation

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.helpers.noCache
import com.miderix.thebrowapp.common.shareImage
import com.miderix.thebrowapp.data.model.augmentation.EyebrowData
import com.miderix.thebrowapp.ui.base.BaseToolbarActivity
import com.miderix.thebrowapp.ui.introduction.IntroRecreationActivity
import com.miderix.thebrowapp.ui.mastery.selected.LooksMasteryActivity
import com.miderix.thebrowapp.ui.recreate.RecreateActivity
import com.google.android.material.button.MaterialButton
import com.squareup.picasso.Picasso
import org.koin.androidx.viewmodel.ext.android.viewModel

class AugmentationResultActivity :
    BaseToolbarActivity<AugmentationResultViewModel>(R.layout.activity_augmentation_result) {

    /**
     * Resolved through Koin's viewModel(), so the same view model instance survives configuration
     * changes of this activity.
     */
    override val viewModel: AugmentationResultViewModel by viewModel()

    override val rootView: View
        get() = findViewById<ConstraintLayout>(R.id.rootView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back)
        findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        // Tinted only after the icon is set above, since navigationIcon is null until then.
        findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).navigationIcon?.setTint(
            getColor(R.color.white)
        )
        findViewById<ImageButton>(R.id.closeBtn).visibility = View.GONE
        setupListeners()
        // viewModel.file returns the same File on every call, so the image shown here and the
        // image passed to shareImage are the same.
        viewModel.file.let {
            Picasso.get().load(it)
                .noFade()
                .noCache()
                .into(findViewById<ImageView>(R.id.augmentationImg))
        }

    }

    private fun setupListeners() {
        findViewById<TextView>(R.id.shareBtn).setOnClickListener { shareImage(viewModel.file) }
        findViewById<TextView>(R.id.tutorialBtn).setOnClickListener {
            startActivity(
                Intent(this, LooksMasteryActivity::class.java))
        }
        // The launching intent must carry an EyebrowData under Constants.EYEBROW_DATA, or this
        // cast throws during onCreate. It is read once here and reused on every click.
        val eyebrowData = intent.extras?.get(Constants.EYEBROW_DATA) as EyebrowData
        findViewById<MaterialButton>(R.id.recreateBtn).setOnClickListener {
            // Saved before the target screen is picked, so the preference is stored whichever
            // screen opens next.
            viewModel.savePreferredEyebrowData(eyebrowData)
            val intent = Intent(
                this,
                if (viewModel.checkIfIntroShown())
                    RecreateActivity::class.java
                else
                    IntroRecreationActivity::class.java
            ).apply {
                putExtra(
                    Constants.TECHNIQUE_ID,
                    viewModel.getTechniqueIdFromSurvey()
                )
            }
            // REQ_CODE_FINISH is the request code any result handling for this launch has to match.
            startActivityForResult(intent, Constants.REQ_CODE_FINISH)
        }

    }

}
