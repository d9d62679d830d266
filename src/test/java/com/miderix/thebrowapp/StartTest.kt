/*
 * Runs the real launch under Robolectric with native graphics, so drawing produces real pixels.
 * The first test takes the intent the splash starts, builds that activity and renders its window
 * to a PNG. The second test creates NickelTourActivity beforehand and expects the splash to pick
 * DashboardActivity instead.
 */
package com.miderix.thebrowapp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.miderix.thebrowapp.ui.dashboard.DashboardActivity
import com.miderix.thebrowapp.ui.nickel_tour.NickelTourActivity
import com.miderix.thebrowapp.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start, as the README's start command runs it: App, splash, then the first screen, saved as target/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTestBase() {
    /** The animation loads on a background thread: run the looper until its end opens the next screen. */
    private fun awaitNext(splash: Activity) = repeat(50) { if (shadowOf(splash).peekNextStartedActivity() == null) { idle(5); Thread.sleep(100) } }

    @Test
    fun splashOpensTheTourOnFirstStart() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        awaitNext(splash)
        // Unlike the peek in awaitNext, this call removes the intent from the queue.
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(NickelTourActivity::class.java.name, next.component?.className)
        // The intent is passed on, so the new activity receives the same intent the splash sent.
        val screen: Activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        idle()
        println("Showing: ${screen.javaClass.simpleName}")
        val view = screen.window.decorView
        // createBitmap rejects zero sizes, which a window that has not been measured could have.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target").mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun splashOpensDashboardOnceTheTourWasSeen() {
        Robolectric.buildActivity(NickelTourActivity::class.java).setup()
        // This lets posted work from the tour run before the splash is created.
        idle()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        awaitNext(splash)
        assertEquals(DashboardActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }
}
