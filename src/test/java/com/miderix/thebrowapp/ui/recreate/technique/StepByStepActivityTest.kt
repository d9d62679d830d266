package com.miderix.thebrowapp.ui.recreate.technique

import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.miderix.thebrowapp.AppTestBase
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.offlinePicasso
import com.miderix.thebrowapp.adapters.helper.ListItem
import com.miderix.thebrowapp.adapters.helper.StepCategoryItem
import com.miderix.thebrowapp.adapters.helper.StepItem
import com.miderix.thebrowapp.data.model.recreation.Product
import com.miderix.thebrowapp.ui.player.PlayerActivity
import com.miderix.thebrowapp.ui.recreate.productdetails.ProductDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StepByStepActivityTest : AppTestBase() {
    @Before
    fun picasso() = offlinePicasso()


    /** Technique 1-1-1: steps 1 [1,2,3], 2 [4], 3 [7,8], 4 [9]; "H3" is a step header, 7 a substep. */
    private fun rows(items: List<ListItem>?) = items.orEmpty().map {
        if (it is StepCategoryItem) "H${it.step.id}" else (it as StepItem).substepItem.substep.id.toString()
    }

    /** The technique is read on an io thread: wait for the first list. */
    private fun awaitItems(vm: StepByStepViewModel): List<ListItem>? {
        repeat(100) { if (vm.items().value != null) return vm.items().value; Thread.sleep(20); idle() }
        return vm.items().value
    }

    /** Opened from a mirror substep, the list shows its step expanded and scrolls to it; product and video rows open their screens. */
    @Test
    fun substepOpensExpandedAndLinksProductAndVideo() {
        // As RecreateActivity puts it on a substep tap.
        val intent = Intent(RuntimeEnvironment.getApplication(), StepByStepActivity::class.java)
            .putExtra("technique_id", "1-1-1").putExtra("step_id", 3).putExtra("substep_id", 8)
        val activity = Robolectric.buildActivity(StepByStepActivity::class.java, intent).setup().get()
        val vm = activity.viewModel
        assertEquals(listOf("H1", "H2", "H3", "7", "8", "H4"), rows(awaitItems(vm)))
        assertEquals(4, vm.scrollToSubstep().value)

        val list = activity.findViewById<RecyclerView>(R.id.stepsList)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 5000)
        val substep7 = list.findViewHolderForAdapterPosition(3)!!.itemView
        assertEquals(activity.getString(R.string.format_substep_big, 3, 1), substep7.findViewById<TextView>(R.id.substepTxt).text.toString())
        assertEquals("Set the hairs in place with the clear gel.", substep7.findViewById<TextView>(R.id.descriptionTxt).text.toString())
        substep7.findViewById<View>(R.id.productImg).performClick()
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(ProductDetailsActivity::class.java.name, details.component?.className)
        // The product crosses to the next screen in a Parcel, with the video the row showed.
        val parcel = Parcel.obtain().apply { details.writeToParcel(this, 0); setDataPosition(0) }
        val product = Intent.CREATOR.createFromParcel(parcel).apply { setExtrasClassLoader(Product::class.java.classLoader) }
            .getParcelableExtra<Product>("product")!!
        assertEquals(3, product.id)
        assertEquals("How to set brows with clear gel", product.howToVideoObj?.title)
        substep7.findViewById<View>(R.id.thumbnail).performClick()
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals("gL5cRh3wT3c", player.getStringExtra("video_key"))

        // Tapping the first header expands it and scrolls to its first substep.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        assertEquals(listOf("H1", "1", "2", "3", "H2", "H3", "7", "8", "H4"), rows(vm.items().value))
        assertEquals(1, vm.scrollToSubstep().value)
    }

    /** No step given: the first step opens; an unknown step: all closed; closing a step keeps the list of the others; the extras given again list each substep once. */
    @Test
    fun expandRules() {
        Robolectric.buildActivity(StepByStepActivity::class.java).setup() // starts the App and Koin
        fun open(extras: Bundle): StepByStepViewModel = StepByStepViewModel().also { it.setIntentData(extras); awaitItems(it) }
        val first = open(Bundle().apply { putString("technique_id", "1-1-1") })
        assertEquals(listOf("H1", "1", "2", "3", "H2", "H3", "H4"), rows(first.items().value))
        first.stepClick((first.items().value!![0] as StepCategoryItem).step)
        idle()
        assertEquals(listOf("H1", "H2", "H3", "H4"), rows(first.items().value))

        val unknown = open(Bundle().apply { putString("technique_id", "1-1-1"); putInt("step_id", 9) })
        assertEquals(listOf("H1", "H2", "H3", "H4"), rows(unknown.items().value))

        // A rotation hands the retained view model the same extras again: each substep still shows once.
        val shown = first.items().value
        first.setIntentData(Bundle().apply { putString("technique_id", "1-1-1") })
        repeat(100) { if (first.items().value === shown) { Thread.sleep(20); idle() } }
        assertEquals(listOf("H1", "1", "2", "3", "H2", "H3", "H4"), rows(first.items().value))
    }
}
