/*
 * Shows one static tour screen by reading a NickelTourScreen parcelable from the fragment
 * arguments under Constants.NICKEL_TOUR_SCREEN and filling the title text, message text and image
 * from its resource ids once the view exists.
 */
package com.miderix.thebrowapp.ui.nickel_tour

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.data.NickelTourScreen
import com.miderix.thebrowapp.ui.base.BaseFragment
import com.miderix.thebrowapp.ui.base.DummyViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class NickelTourStaticFragment : BaseFragment<DummyViewModel>(R.layout.fragment_nickel_tour_static) {

    override val viewModel: DummyViewModel by viewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The arguments bundle is the only input. A missing bundle or key leaves item null, and
        // each field then falls back to resource id 0.
        val item: NickelTourScreen? = arguments?.getParcelable(Constants.NICKEL_TOUR_SCREEN)
        requireView().findViewById<TextView>(R.id.titleTxt).text = getString(item?.title ?: 0)
        requireView().findViewById<TextView>(R.id.msgTxt).text = getString(item?.description ?: 0)
        requireView().findViewById<ImageView>(R.id.itemImg).setImageResource(item?.imageId ?: 0)
    }
}
