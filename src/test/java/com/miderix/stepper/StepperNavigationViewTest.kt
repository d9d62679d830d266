/*
 * Builds StepperNavigationView from attributes and reads its state back through its child views:
 * tab labels and colours come from each TabBubbleViewItem's second child TextView, and the bubble
 * is the last ImageView child. A listener appends every callback to events, so each check compares
 * the whole callback history so far.
 */
package com.miderix.stepper

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.aceinteract.android.stepper.R
import com.miderix.stepper.views.TabBubbleViewItem
import com.miderix.thebrowapp.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StepperNavigationViewTest : AppTestBase() {
    /**
     * These equal the hex colours given to the attributes below, so the colour checks compare
     * against them.
     */
    private val selected = Color.RED
    private val passed = Color.GREEN
    private val default = Color.BLUE
    /**
     * JUnit makes a new test instance for each method, so each test starts with an empty list.
     */
    private val events = mutableListOf<String>()

    /** The stepper as the mirror's layout declares it, with its colours, an indicator and the static "Guides" tab. */
    private fun stepper(): StepperNavigationView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.stepperSelectedColor, "#FF0000")
            .addAttribute(R.attr.stepperPassedColor, "#00FF00")
            .addAttribute(R.attr.stepperDefaultColor, "#0000FF")
            .addAttribute(R.attr.showIndicator, "true")
            .addAttribute(R.attr.stepperWidgetSize, "40px")
            .addAttribute(R.attr.stepperStaticIcon, "@drawable/ic_full_arch")
            .addAttribute(R.attr.stepperStaticText, "Guides")
            .build()
        // Attaching the view as content lets idle() lay it out, which the bubble position checks
        // need.
        return StepperNavigationView(activity, attrs).also { view ->
            activity.setContentView(view)
            // The ids 10 to 40 differ from the positions 0 to 3, so a reported id can't be
            // mistaken for an index.
            view.setupTabs(listOf(1, 2, 3, 4).map { TabBubbleItem(it * 10, "Step $it", R.drawable.bg_bubble) })
            view.stepperNavListener = object : StepperNavListener {
                override fun onStepChanged(step: Int) { events += "step $step" }
                override fun onCompleted() { events += "completed" }
                override fun onStaticSelected() { events += "static" }
            }
        }
    }

    private fun StepperNavigationView.tabs() = (0 until childCount).map { getChildAt(it) }.filterIsInstance<TabBubbleViewItem>()
    /**
     * Leaves out the static tab by its label, so the indices below count step tabs only.
     */
    private fun StepperNavigationView.steps() = tabs().filter { it.getText() != "Guides" }
    private fun TabBubbleViewItem.getText() = (getChildAt(1) as TextView).text.toString()
    private fun StepperNavigationView.colors() = steps().map { (it.getChildAt(1) as TextView).currentTextColor }
    private fun StepperNavigationView.bubble() = (0 until childCount).map { getChildAt(it) }.filterIsInstance<ImageView>().last()

    /** Tabs from the items (first selected), a tap reports its step id and moves the bubble; goToStep moves silently. */
    @Test
    fun tabsSelectAndReportSteps() {
        val view = stepper()
        assertEquals(listOf("Step 1", "Step 2", "Step 3", "Step 4"), view.steps().map { it.getText() })
        assertEquals(listOf(selected, default, default, default), view.colors())
        assertEquals(40, view.bubble().layoutParams.width)
        idle() // laid out

        // Position 2 carries id 30, which the listener receives.
        view.steps()[2].performClick()
        idle()
        assertEquals(listOf("step 30"), events)
        // Only the tab left behind turns passed; the tab skipped over stays default.
        assertEquals(listOf(passed, default, selected, default), view.colors())
        assertEquals(view.steps()[2].x, view.bubble().translationX)

        // goToStep takes an id, not a position, and notifies no listener.
        view.goToStep(20)
        idle()
        assertEquals(listOf("step 30"), events)
        assertEquals(listOf(passed, selected, default, default), view.colors())
        // Tapping the selected tab again reports nothing.
        view.steps()[1].performClick()
        idle()
        assertEquals(listOf("step 30"), events)
    }

    /** The static tab: hidden until shown; selecting it hides the bubble and reports it once; a step tab brings the bubble back, the last one completes; an unknown step hides it. */
    @Test
    fun staticTabAndUnknownStep() {
        val view = stepper()
        val static = view.tabs().single { it.getText() == "Guides" }
        assertEquals(View.GONE, static.visibility)
        view.showStaticTab()
        assertEquals(View.VISIBLE, static.visibility)

        // The second tap on the static tab, which is already selected, adds no event.
        static.performClick()
        static.performClick()
        assertEquals(listOf("static"), events)
        assertEquals(View.INVISIBLE, view.bubble().visibility)
        assertEquals(selected, (static.getChildAt(1) as TextView).currentTextColor)
        // Selecting the static tab resets every step to default, including the one that had been
        // passed.
        assertEquals(listOf(default, default, default, default), view.colors())

        view.steps()[3].performClick()
        idle()
        // Picking the last step reports the step and then completed, in that order.
        assertEquals(listOf("static", "step 40", "completed"), events)
        assertEquals(View.VISIBLE, view.bubble().visibility)
        assertEquals(default, (static.getChildAt(1) as TextView).currentTextColor)
        assertEquals(listOf(default, default, default, selected), view.colors())

        // No tab has id 99.
        view.goToStep(99)
        assertEquals(View.INVISIBLE, view.bubble().visibility)
    }
}
