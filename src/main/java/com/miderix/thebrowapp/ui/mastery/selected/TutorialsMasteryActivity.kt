/*
 * Shows tutorial videos in the vertical mastery list, hiding the loader when the view model emits
 * and scrolling to the tutorial whose id the launching intent carries.
 */
package com.miderix.thebrowapp.ui.mastery.selected

import android.os.Bundle
import androidx.lifecycle.Observer
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.Constants

class TutorialsMasteryActivity : VideoMasteryActivity() {

    override val titleRes: Int
        get() = R.string.mastery_concerns_title

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel.tutorial().observe(this, Observer {
            dismissLoader()
            listAdapter.setItems(it)
            // A missing TUTORIAL_ID extra counts as id 0, and indexOfFirst yields -1 when no item
            // matches.
            val position = it
                    .indexOfFirst { item -> item.id == (intent?.extras?.getInt(Constants.TUTORIAL_ID) ?: 0) }

            linearLayoutManager.scrollToPosition(position)

        })

        showLoader()
    }
}
