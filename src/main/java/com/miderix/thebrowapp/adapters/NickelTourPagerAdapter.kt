/*
 * Feeds a view pager one fragment per tour screen. Screens whose type is VIDEO get the video
 * fragment and all others the static one. Each fragment receives its screen as a parcelable
 * argument.
 */
package com.miderix.thebrowapp.adapters

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.data.NickelTourScreen
import com.miderix.thebrowapp.ui.base.BaseFragment
import com.miderix.thebrowapp.ui.nickel_tour.NickelTourStaticFragment
import com.miderix.thebrowapp.ui.nickel_tour.NickelTourVideoFragment

/**
 * Only the visible page is resumed. Pages further away can be destroyed with their state saved, so
 * getItem must build a new fragment every time it is called.
 */
class NickelTourPagerAdapter(fm: FragmentManager, private val screens: ArrayList<NickelTourScreen>) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        // Any type other than VIDEO, including an unexpected value, falls back to the static
        // fragment.
        val fragment: BaseFragment<*> = if (screens[position].type == NickelTourScreen.VIDEO) {
            NickelTourVideoFragment()
        } else {
            NickelTourStaticFragment()
        }

        // The screen goes in the arguments bundle, so a fragment recreated from saved state can
        // still read it.
        fragment.arguments = Bundle().apply {
            putParcelable(Constants.NICKEL_TOUR_SCREEN, screens[position])
        }

        return fragment
    }

    override fun getCount(): Int = screens.size
}
