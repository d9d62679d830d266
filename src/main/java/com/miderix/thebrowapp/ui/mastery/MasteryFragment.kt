/*
 * Shows four horizontal carousels (looks, how-to products, tutorial videos and product videos),
 * each fed by its own view model stream and adapter, and opens a detail activity when an item is
 * tapped. onViewCreated shows the loader, sets up all four lists through setList, then observes
 * the view model. A looks update fades the looks list in and hides the loader when that fade ends;
 * the other three streams fade in their groups. Tap callbacks cast the Mastery item to its
 * concrete type and pass its id as an intent extra.
 */
package com.miderix.thebrowapp.ui.mastery

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.adapters.HowToDelegationAdapter
import com.miderix.thebrowapp.adapters.LookDelegationAdapter
import com.miderix.thebrowapp.adapters.MasteryDelegationAdapter
import com.miderix.thebrowapp.adapters.VideoDelegationAdapter
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.helpers.AnimationUtils
import com.miderix.thebrowapp.data.model.Mastery
import com.miderix.thebrowapp.data.model.recreation.Look
import com.miderix.thebrowapp.data.model.recreation.Product
import com.miderix.thebrowapp.data.model.recreation.Video
import com.miderix.thebrowapp.ui.base.BaseFragment
import com.miderix.thebrowapp.ui.mastery.selected.HowToMasteryActivity
import com.miderix.thebrowapp.ui.mastery.selected.LooksMasteryActivity
import com.miderix.thebrowapp.ui.mastery.selected.ProductsMasteryActivity
import com.miderix.thebrowapp.ui.mastery.selected.TutorialsMasteryActivity
import com.miderix.thebrowapp.views.CustomLinearSnapHelper
import com.miderix.thebrowapp.views.divider.VerticalDividerItemDecoration
import kotlinx.android.synthetic.main.fragment_mastery.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class MasteryFragment : BaseFragment<MasteryViewModel>(R.layout.fragment_mastery) {

    /**
     * Fade duration shared by the looks animation and every animateVisibilityChange call.
     */
    internal val animationTime = 300L
    override val viewModel by viewModel<MasteryViewModel>()
    /**
     * Lazy adapters are created on first use in onViewCreated and are kept for the fragment's
     * lifetime, so a recreated view reuses them; onDestroyView only clears the lists' reference.
     */
    private val looksAdapter by lazy { LookDelegationAdapter(::selectLook) }
    private val howToAdapter by lazy { HowToDelegationAdapter(::selectProduct) }
    /**
     * Both video carousels use the same adapter type; the tag bound here is what decides which
     * activity selectVideo opens.
     */
    private val tutorialsAdapter by lazy { VideoDelegationAdapter { selectVideo(it, Constants.MASTERY_TAG_TUTORIALS) } }
    private val productsAdapter by lazy { VideoDelegationAdapter { selectVideo(it, Constants.MASTERY_TAG_PRODUCTS) } }

    internal fun selectLook(look: Mastery) {
        // The cast smart-casts look to Look so its id can be read; the how-to and video callbacks
        // do the same with their own types.
        look as Look
        val intent = Intent(context, LooksMasteryActivity::class.java)
        intent.putExtra(Constants.LOOK_ID, look.id)
        startActivity(intent)
    }

    internal fun selectProduct(product: Mastery) {
        product as Product
        val intent = Intent(context, HowToMasteryActivity::class.java)
        intent.putExtra(Constants.PRODUCT_ID, product.id)
        startActivity(intent)
    }

    internal fun selectVideo(video: Mastery, tag: String) {
        video as Video
        // Matching uses contains, and tutorials is tested first, so a tag containing both
        // constants opens the tutorial screen; a tag matching neither starts nothing.
        if (tag.contains(Constants.MASTERY_TAG_TUTORIALS)) {
            val intent = Intent(context, TutorialsMasteryActivity::class.java).putExtra(Constants.TUTORIAL_ID, video.id)
            startActivity(intent)
        } else if (tag.contains(Constants.MASTERY_TAG_PRODUCTS)) {
            // The product video's id is sent under PRODUCT_ID, the same key selectProduct uses.
            val intent = Intent(context, ProductsMasteryActivity::class.java).putExtra(Constants.PRODUCT_ID, video.id)
            startActivity(intent)
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The loader stays visible until some fade ends and calls dismissDialog.
        showDialog()
        // Only the looks list gets default_margin spacing; the other three use setList's
        // small_margin default.
        setList(looksList, looksAdapter, R.dimen.default_margin)
        setList(howToList, howToAdapter)
        setList(tutorialsList, tutorialsAdapter)
        setList(productsList, productsAdapter)

        // Observing with viewLifecycleOwner ties each observer to the current view, so they stop
        // after onDestroyView and are registered again on the next onViewCreated.
        viewModel.looks().observe(viewLifecycleOwner, Observer {
            looksAdapter.setItems(it)
            AnimationUtils.builder {
                duration { animationTime }
                onAnimationEnd { dismissDialog() }
            }.animate(looksList)
        })
        viewModel.howTo().observe(viewLifecycleOwner, Observer { howToAdapter.setItems(it); howToGroup.animateVisibilityChange() })
        viewModel.tutorial().observe(viewLifecycleOwner, Observer { tutorialsAdapter.setItems(it); tutorialsGroup.animateVisibilityChange() })
        viewModel.products().observe(viewLifecycleOwner, Observer { productsAdapter.setItems(it); productsGroup.animateVisibilityChange() })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back from a detail activity tracks this screen again.
        trackScreen(R.string.analytics_mastery_home)
    }

    private fun setList(list: RecyclerView, adapter: MasteryDelegationAdapter<*>, marginResourceId: Int = R.dimen.small_margin) {
        list.layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false)
        // With no item animator, setItems changes appear without RecyclerView's built-in item
        // animations.
        list.itemAnimator = null
        // A transparent divider acts only as spacing between horizontal items, sized by
        // marginResourceId.
        list.addItemDecoration(VerticalDividerItemDecoration.Builder(list.context).color(Color.TRANSPARENT).sizeResId(marginResourceId).build())
        list.adapter = adapter
        CustomLinearSnapHelper().attachToRecyclerView(list)
        list.setHasFixedSize(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        looksList.adapter = null
        howToList.adapter = null
        tutorialsList.adapter = null
        productsList.adapter = null
    }

    // Fades every view referenced by the group towards the given visibility
    private fun Group.animateVisibilityChange(visibility: Int = View.VISIBLE) {
        // Ids are looked up in the activity's hierarchy. Each referenced view gets its own fade,
        // and each fade's end calls dismissDialog, so the loader hides when the first of them
        // finishes.
        this.referencedIds.forEach {
            val view = requireActivity().findViewById<View>(it)
            AnimationUtils.builder {
                duration { animationTime }
                alpha { if (visibility == View.VISIBLE) 1f else 0f }
                visibleState { visibility }
                onAnimationEnd { dismissDialog() }
            }.animate(view)
        }
    }

    private fun showDialog() {
        loader.visibility = View.VISIBLE
    }

    internal fun dismissDialog() {
        loader.visibility = View.GONE
    }
}
