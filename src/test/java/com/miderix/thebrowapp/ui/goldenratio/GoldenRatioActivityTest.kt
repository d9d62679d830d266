package com.miderix.thebrowapp.ui.goldenratio

import androidx.core.widget.NestedScrollView
import com.miderix.thebrowapp.AppTestBase
import com.miderix.thebrowapp.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GoldenRatioActivityTest : AppTestBase() {

    private fun completions() = ShadowLog.getLogsForTag("FirebaseAnalytics").count { it.msg.startsWith("golden_ratio_concept_complete") }

    private fun reportScroll(view: android.view.View) = android.view.ViewTreeObserver::class.java
        .getDeclaredMethod("dispatchOnScrollChanged").apply { isAccessible = true }.invoke(view.viewTreeObserver)

    /** The article is read to its end: scrolling to the bottom logs its completion, scrolling elsewhere does not. */
    @Test
    @Config(qualifiers = "w360dp-h640dp") // a phone's screen, shorter than the article
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun scrollingToTheEndCompletesTheArticle() {
        // As DashboardFragment and the mirror's chooser start it: no extras.
        val activity = Robolectric.buildActivity(GoldenRatioActivity::class.java).setup().visible().get()
        idle()
        val scroll = activity.findViewById<NestedScrollView>(R.id.scrollView)
        val overflow = scroll.getChildAt(0).height - scroll.height
        assert(overflow > 0) { "the article must be longer than the screen" }
        // The window reports scrolls when it draws its next frame; no surface draws here, so report them as it would.
        reportScroll(scroll)
        assertEquals(0, completions())
        scroll.scrollTo(0, overflow / 2)
        reportScroll(scroll)
        assertEquals(0, completions())
        scroll.scrollTo(0, overflow)
        reportScroll(scroll)
        assertEquals(1, completions())
    }
}
