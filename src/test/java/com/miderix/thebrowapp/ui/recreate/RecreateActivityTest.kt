/*
 * Robolectric tests of the mirror activity, which draws guides over a face from the camera, with
 * GlRecorder installed as a shadow. mirror points the camera input system property at a folder
 * GlRecorder prepares for a given head turn and optional depth, starts the activity with the
 * technique id built from preferences, and waits for the step list to fill. It then creates the GL
 * surface and sets it to 480 by 640. frame clears the recorder, draws one frame, and returns the
 * recorded line and model values scaled and rounded, so each test compares drawn guides as integer
 * lists. The tests cover steps, the more menu and capture, guide choice per eye, stencil line
 * depth and the stepper's static tab.
 */
package com.miderix.thebrowapp.ui.recreate

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.miderix.stepper.StepperNavigationView
import com.miderix.stepper.views.TabBubbleViewItem
import com.miderix.thebrowapp.AppTestBase
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.miderix.thebrowapp.common.helpers.getCompositeId
import com.miderix.thebrowapp.common.rendering.GlRecorder
import com.miderix.thebrowapp.data.FaceRegion
import com.miderix.thebrowapp.ui.confirmation.capture.CaptureActivity
import com.miderix.thebrowapp.ui.goldenratio.GoldenRatioActivity
import com.miderix.thebrowapp.ui.recreate.products.ProductsActivity
import com.miderix.thebrowapp.ui.recreate.technique.StepByStepActivity
import com.miderix.thebrowapp.views.ChooserFragment
import com.miderix.thebrowapp.views.RoundRadioButton
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The mirror as the dashboard opens it, with the survey's technique and a face in front of the camera. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlRecorder::class])
class RecreateActivityTest : AppTestBase() {
    /**
     * TemporaryFolder gives each mirror call a fresh folder for its camera input and removes it
     * after the test.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * prefs is looked up in the Koin context at each access rather than stored in a field.
     */
    private val prefs get() = KoinContextHandler.get().get<SharedPreferencesManager>()

    @Before
    fun chosenEyebrow() {
        // Android creates the image loader's provider at start; Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.miderix.thebrowapp.com.squareup.picasso")
        // HIGH_ARCH is stored before any mirror is built, and the recorder is cleared so that
        // values from an earlier test are not counted.
        prefs.preferredShape = "HIGH_ARCH"
        GlRecorder.clear()
    }

    private fun mirror(turn: Double = 0.0, depth: Boolean = false): RecreateActivity {
        // turn is the head turn in radians, for example 0.2 for the turned case, and depth selects
        // the input used by the depth test. The property is set before the activity is built.
        System.setProperty("thebrowapp.camera.input", GlRecorder.cameraInput(tmp.newFolder(), turn, depth).path)
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // getCompositeId derives the technique id from the stored preferences. With the survey's
        // defaults it is 2-3-1, the id asserted later.
        val intent = Intent(app, RecreateActivity::class.java).putExtra("technique_id", prefs.getCompositeId(app))
        val activity = Robolectric.buildActivity(RecreateActivity::class.java, intent).setup().get()
        val steps = activity.findViewById<RecyclerView>(R.id.stepList)
        // This waits up to 100 rounds of 20 ms: sleeping gives other threads real time while idle
        // runs the looper. Once the list has items, the remaining rounds do nothing, and no
        // failure is raised here if it never fills.
        repeat(100) { if (steps.adapter!!.itemCount == 0) { Thread.sleep(20); idle() } }
        // The GL callbacks are called by hand to create the surface and set its 480 by 640 size
        // before any frame is drawn.
        activity.onSurfaceCreated(GlRecorder.gl, GlRecorder.config)
        activity.onSurfaceChanged(GlRecorder.gl, 480, 640)
        return activity
    }

    private fun RecreateActivity.frame(): Pair<List<Int>, List<Int>> {
        GlRecorder.clear()
        onDrawFrame(GlRecorder.gl)
        // Scaling by 10000 and rounding turns each recorded float into an int. For example, 0.0104
        // × 10000 = 104.0 rounds to 104, the value the tests compare.
        return GlRecorder.lines.map { Math.round(it * 10000) } to GlRecorder.models.map { Math.round(it * 10000) }
    }

    /**
     * Each call consumes the next started intent, so the checks must follow the order of the
     * clicks.
     */
    private fun Activity.next() = shadowOf(this).nextStartedActivity

    @Test
    fun mirrorShowsStepsGuidesAndMore() {
        val activity = mirror()
        // Technique 2-3-1 (the survey's default answers): substeps 2, 4, 7, 9, 10 in four steps.
        val steps = activity.findViewById<RecyclerView>(R.id.stepList)
        assertEquals(5, steps.adapter!!.itemCount)
        assertEquals(View.VISIBLE, activity.findViewById<StepperNavigationView>(R.id.stepper).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.eyeSwitch).visibility)
        assertTrue(activity.findViewById<RoundRadioButton>(R.id.guide_outline).isChecked)
        // The outline guide of the right eyebrow is drawn at the face's right forehead (vertex 104).
        assertEquals(emptyList<Int>() to listOf(104), activity.frame())

        activity.findViewById<View>(R.id.moreBtn).performClick()
        idle()
        // The more button shows a ChooserFragment found by its TAG. Its root view is read as a
        // ViewGroup, and its TextView children are the options, each tagged with an int id.
        val chooser = activity.supportFragmentManager.findFragmentByTag(ChooserFragment.TAG) as ChooserFragment
        val options = chooser.requireView().let { sheet -> (sheet as android.view.ViewGroup).let { g -> (0 until g.childCount).map { g.getChildAt(it) } } }
            .filterIsInstance<TextView>()
        // Golden ratio, products, technique, and help (a consultation exists for the US).
        assertEquals(listOf(1000, 1001, 1002, 1003), options.map { it.tag })
        options.first { it.tag == 1001 }.performClick()
        val products = activity.next()
        assertEquals(ProductsActivity::class.java.name, products.component!!.className)
        // The products screen receives the ids as a serializable ArrayList, and they are compared
        // in order.
        assertEquals(arrayListOf(5, 1, 3, 6), products.getSerializableExtra("product_ids"))

        // onClicked is called directly with the option tags 1000 and 1002, the same ids the
        // chooser's options carry.
        activity.onClicked(1000)
        assertEquals(GoldenRatioActivity::class.java.name, activity.next().component!!.className)
        activity.onClicked(1002)
        assertEquals("2-3-1", activity.next().getStringExtra("technique_id"))

        activity.findViewById<View>(R.id.captureBtn).performClick()
        assertEquals(CaptureActivity::class.java.name, activity.next().component!!.className)
    }

    @Test
    fun guidesFollowTheSelectionOneEyeAtATimeWhileTheHeadIsStraight() {
        val activity = mirror()
        activity.findViewById<View>(R.id.guide_stencil).performClick()
        assertTrue(!activity.findViewById<RoundRadioButton>(R.id.guide_outline).isChecked)
        // Stencil: lines from the outer nostril, the nose tip and the middle nostril, then the stencil.
        assertEquals(listOf(FaceRegion.RIGHT_OUTER_NOSTRIL.index, FaceRegion.NOSE_TIP.index, FaceRegion.RIGHT_MIDDLE_NOSTRIL.index) to listOf(104), activity.frame())
        // After the eye switch is turned on and back off, the stencil lines come from the left
        // nostril vertices and the model is drawn at 333 instead of 104.
        activity.findViewById<SwitchCompat>(R.id.eyeSwitch).isChecked = true
        activity.findViewById<SwitchCompat>(R.id.eyeSwitch).isChecked = false
        assertEquals(listOf(FaceRegion.LEFT_OUTER_NOSTRIL.index, FaceRegion.NOSE_TIP.index, FaceRegion.LEFT_MIDDLE_NOSTRIL.index) to listOf(333), activity.frame())
        activity.findViewById<View>(R.id.guide_outline).performClick()
        assertEquals(emptyList<Int>() to listOf(333), activity.frame())
        // Guide off draws neither lines nor models, and it hides the eye switch.
        activity.findViewById<View>(R.id.guide_off).performClick()
        assertEquals(emptyList<Int>() to emptyList<Int>(), activity.frame())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.eyeSwitch).visibility)

        // A head turned by 0.2 rad gets no guide.
        val turned = mirror(0.2)
        assertEquals(emptyList<Int>() to emptyList<Int>(), turned.frame())
    }

    @Test
    fun stencilLinesEndAtTheDepthOfTheirEndPoint() {
        // Every vertex lies at z = x, 0.4 m ahead: a point on a line between vertices keeps z = x - 0.4.
        val activity = mirror(depth = true)
        activity.findViewById<View>(R.id.guide_stencil).performClick()
        activity.frame()
        // Each end array is read with entries 3 and 5 as x and z. That is why z must equal x − 0.4
        // within 1e-5 at the outer and tip line ends.
        val (outer, tip, middle) = GlRecorder.lineEnds
        assertEquals(outer[3] - 0.4f, outer[5], 1e-5f)
        assertEquals(tip[3] - 0.4f, tip[5], 1e-5f)
        // The vertical line ends above the forehead vertex, at its depth.
        assertEquals(FaceRegion.FOREHEAD.index / 10000f - 0.4f, middle[5], 1e-5f)
    }

    @Test
    fun staticTabShowsTheGuidesAndASubstepOpensItsStep() {
        val activity = mirror()
        val stepper = activity.findViewById<StepperNavigationView>(R.id.stepper)
        val list = activity.findViewById<RecyclerView>(R.id.stepList)
        // Stepper children are filtered to the TabBubbleViewItems other than the static tab, which
        // leaves one tab per step, four for 2-3-1.
        val stepTabs = (0 until stepper.childCount).map { stepper.getChildAt(it) }
            .filter { it is TabBubbleViewItem && it !== stepper.staticTab }
        assertEquals(4, stepTabs.size)
        assertEquals(View.VISIBLE, stepper.staticTab.visibility)
        // The static tab hides the substep list and shows the guide toggle, and a step tab
        // reverses both.
        stepper.staticTab.performClick()
        assertEquals(View.GONE, list.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.guideToggle).visibility)
        stepTabs[3].performClick()
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.guideToggle).visibility)

        // The list has just become visible, so it is measured and laid out by hand at 480 by 200
        // to make the holder at position 0 exist before it is clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 200)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val step = activity.next()
        assertEquals(StepByStepActivity::class.java.name, step.component!!.className)
        assertEquals("2-3-1", step.getStringExtra("technique_id"))
        // The first row opens step 1, substep 2, and substep 2 is the first of the technique's
        // substeps 2, 4, 7, 9 and 10.
        assertEquals(1, step.getIntExtra("step_id", 0))
        assertEquals(2, step.getIntExtra("substep_id", 0))
    }
}
