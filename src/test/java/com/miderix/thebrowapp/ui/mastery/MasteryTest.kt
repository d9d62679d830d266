/*
 * Robolectric tests of the mastery area. The dashboard's mastery tab fills four lists, and
 * clicking their items starts the look, product, tutorial, how-to and player screens with the
 * expected extras. Each test builds activities directly, lets queued work run with idle(), and
 * reads the next started intent from the activity's shadow. Where a click leads into another
 * screen, open checks the intent's target class and then builds that activity from the same
 * intent, so the chain can continue. Before each test, Firestore's local persistence is cleared
 * and offlinePicasso is called.
 */
package com.miderix.thebrowapp.ui.mastery

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.firestore.FirebaseFirestore
import com.miderix.thebrowapp.AppTestBase
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.data.model.recreation.Product
import com.miderix.thebrowapp.ui.dashboard.DashboardActivity
import com.miderix.thebrowapp.ui.introduction.IntroRecreationActivity
import com.miderix.thebrowapp.ui.mastery.selected.HowToMasteryActivity
import com.miderix.thebrowapp.ui.mastery.selected.LooksMasteryActivity
import com.miderix.thebrowapp.ui.mastery.selected.TutorialsMasteryActivity
import com.miderix.thebrowapp.ui.player.PlayerActivity
import com.miderix.thebrowapp.ui.recreate.productdetails.ProductDetailsActivity
import com.miderix.thebrowapp.offlinePicasso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The mastery tab's lists from the bundled content, the vertical screens and the player. */
@RunWith(RobolectricTestRunner::class)
class MasteryTest : AppTestBase() {
    @Before
    fun emptyCacheOfflineImages() {
        // Clearing persistence first keeps a cache left by an earlier test from feeding the lists
        // whose sizes are asserted below.
        FirebaseFirestore.getInstance().clearPersistence()
        offlinePicasso()
    }

    private fun Activity.list(id: Int) = findViewById<RecyclerView>(id)

    /**
     * A RecyclerView binds view holders only for positions on screen. So the list is scrolled to
     * the position and the looper drained before the holder is fetched, and the !! fails the test
     * if the item is still not laid out.
     */
    private fun RecyclerView.item(position: Int): View {
        scrollToPosition(position)
        idle()
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * This asserts that the captured intent targets cls before building it, so a click that
     * started the wrong screen fails here instead of building an unrelated activity. setup runs
     * create, start and resume, and idle then lets the new screen load its data.
     */
    private fun <T : Activity> open(intent: Intent, cls: Class<T>): T {
        assertEquals(cls.name, intent.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().get().also { idle() }
    }

    @Test
    fun masteryTabListsAndTutorialVideoOpensThePlayer() {
        // The dashboard is built through resume. Selecting the mastery item on the bottom
        // navigation swaps in the mastery fragment, and idle lets its loading finish so that the
        // loader is gone.
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        dashboard.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.masteryFragment
        idle()
        assertEquals(View.GONE, dashboard.findViewById<View>(R.id.loader).visibility)
        assertEquals(4, dashboard.list(R.id.looksList).adapter!!.itemCount)
        assertEquals(8, dashboard.list(R.id.howToList).adapter!!.itemCount)
        assertEquals(4, dashboard.list(R.id.tutorialsList).adapter!!.itemCount)
        assertEquals(4, dashboard.list(R.id.productsList).adapter!!.itemCount)
        // Each list's first child must have a positive height no taller than the list itself,
        // which catches items that collapse to zero or overflow their list.
        listOf(R.id.looksList, R.id.howToList, R.id.tutorialsList, R.id.productsList).map { dashboard.list(it) }
            .forEach { assertTrue(it.getChildAt(0).height in 1..it.height) }

        // getIntExtra defaults to 0, so a click that starts an intent without look_id or
        // product_id fails the comparison with 2 or 11.
        dashboard.list(R.id.looksList).item(1).performClick()
        assertEquals(2, shadowOf(dashboard).nextStartedActivity.getIntExtra("look_id", 0))
        dashboard.list(R.id.productsList).item(0).performClick()
        assertEquals(11, shadowOf(dashboard).nextStartedActivity.getIntExtra("product_id", 0))

        // nextStartedActivity consumes the intent queued by the click, so each check reads the
        // screen started by the click just before it.
        dashboard.list(R.id.tutorialsList).item(1).performClick()
        val tutorials = open(shadowOf(dashboard).nextStartedActivity, TutorialsMasteryActivity::class.java)
        assertEquals(22, tutorials.intent.getIntExtra("concern_id", 0))
        // The click goes to the thumbnail inside the second tutorial row, not the row itself. The
        // player intent must carry that tutorial's video key and name.
        tutorials.list(R.id.list).item(1).findViewById<View>(R.id.thumbnail).performClick()
        val player = shadowOf(tutorials).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals("tU2tOr2aL2b", player.getStringExtra("video_key"))
        assertEquals("Brow mapping in three points", player.getStringExtra("video_name"))
    }

    @Test
    fun howToListsRunningCampaignsFirstAndOpensProductDetails() {
        // The activity is started with an explicit component naming HowToMasteryActivity and with
        // product_id 5, the same id that the details intent must carry at the end.
        val howTo = open(Intent().setClassName("com.miderix.thebrowapp", HowToMasteryActivity::class.java.name).putExtra("product_id", 5), HowToMasteryActivity::class.java)
        val list = howTo.list(R.id.list)
        // Running campaigns first (newest start first), then the ended campaign's product by its start date, then the rest in order.
        val titles = (0 until list.adapter!!.itemCount).map { list.item(it).findViewById<TextView>(R.id.titleTxt).text.toString() }
        assertEquals(listOf("How to use the stencil kit", "How to use the brow pomade", "How to fill with brow powder", "How to use the brow pencil"), titles.take(4))
        assertEquals(8, titles.size)
        // The new label is visible on row 0 and gone on row 2. Clicking row 2's view button must
        // open product details with a parcelable Product whose id is 5.
        assertEquals(View.VISIBLE, list.item(0).findViewById<View>(R.id.newLabelTxt).visibility)
        assertEquals(View.GONE, list.item(2).findViewById<View>(R.id.newLabelTxt).visibility)
        list.item(2).findViewById<View>(R.id.viewBtn).performClick()
        val details = shadowOf(howTo).nextStartedActivity
        assertEquals(ProductDetailsActivity::class.java.name, details.component?.className)
        assertEquals(5, details.getParcelableExtra<Product>("product")!!.id)
    }

    @Test
    fun lookCallToActionCountsDownThenOpensTheMirrorIntro() {
        val looks = open(Intent().setClassName("com.miderix.thebrowapp", LooksMasteryActivity::class.java.name), LooksMasteryActivity::class.java)
        val list = looks.list(R.id.list)
        // Clicking the second look's view button opens a pop-up with a countdown, and idle(2) lets
        // part of it run before the pop-up is closed.
        list.item(1).findViewById<View>(R.id.viewBtn).performClick()
        idle(2)
        // Closing the pop-up stops the countdown.
        looks.findViewById<View>(R.id.popUpCloseBtn).performClick()
        idle(6)
        assertNull(shadowOf(looks).nextStartedActivity)

        // On the second click the pop-up is left open, so the countdown completes and starts the
        // mirror intro with technique id 2-2-2.
        list.item(1).findViewById<View>(R.id.viewBtn).performClick()
        idle(6)
        val intro = shadowOf(looks).nextStartedActivity
        assertEquals(IntroRecreationActivity::class.java.name, intro.component?.className)
        assertEquals("2-2-2", intro.getStringExtra("technique_id"))
    }
}
