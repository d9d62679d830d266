/*
 * Robolectric test of VideoThumbnail: loadVideo fills the duration text at once and loads the
 * thumbnail through Picasso, which is put offline first. The overlay is set as the image's
 * foreground only after a successful load, and which drawable it is depends on the layout the view
 * was inflated from. Each check therefore polls for the foreground, and a failed load leaves it
 * null.
 */
package com.miderix.thebrowapp.views

import android.app.Activity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.miderix.thebrowapp.AppTestBase
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.data.model.recreation.Video
import com.miderix.thebrowapp.offlinePicasso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoThumbnailTest : AppTestBase() {

    /** Duration as m:ss; once the thumbnail is loaded the overlay is the one the layout's overlaySize asks for; a failed load gets none. */
    @Test
    fun durationAndOverlayBySize() {
        offlinePicasso()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Robolectric decodes any file as an image.
        val image = File.createTempFile("thumb", ".png").apply { writeText("thumbnail"); deleteOnExit() }
        // Inflates the layout, loads a 125 s video, and polls up to 100 times at 20 ms (about two
        // seconds) for a foreground; it returns the view even if none appears.
        fun load(layout: Int, url: String): VideoThumbnail {
            val view = LayoutInflater.from(activity).inflate(layout, null).findViewById<VideoThumbnail>(R.id.thumbnail)
            view.loadVideo(Video(id = 1, thumbnailURL = url, duration = 125))
            repeat(100) { if (view.findViewById<ImageView>(R.id.thumbnailImg).foreground != null) return view; Thread.sleep(20); idle() }
            return view
        }
        val big = load(R.layout.item_video_big, image.toURI().toString())
        // 125 s is 2 minutes and 5 seconds, shown as "2:05" with the seconds padded to two digits.
        assertEquals("2:05", big.findViewById<TextView>(R.id.videoDurationTxt).text.toString())
        // The big layout gets the big overlay and the small layout the small one.
        assertEquals(R.drawable.fg_video_overlay_simple_big, shadowOf(big.findViewById<ImageView>(R.id.thumbnailImg).foreground).createdFromResId)
        val small = load(R.layout.item_video, image.toURI().toString())
        assertEquals(R.drawable.fg_video_overlay_simple_small, shadowOf(small.findViewById<ImageView>(R.id.thumbnailImg).foreground).createdFromResId)
        // The file named here is never created, so the load fails and the poll runs out with the
        // foreground still null.
        val missing = load(R.layout.item_video_big, File(image.parent, "none.png").toURI().toString())
        assertNull(missing.findViewById<ImageView>(R.id.thumbnailImg).foreground)
    }
}
