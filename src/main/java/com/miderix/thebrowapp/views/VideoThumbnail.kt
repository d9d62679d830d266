/*
 * Shows a video's thumbnail with its duration. Construction inflates the layout, styles the
 * duration text and picks which overlay drawable to use; loadVideo later fetches the image through
 * Picasso and fills in the duration. The overlay becomes the image's foreground only once the
 * image loads successfully, so a failed load leaves the placeholder without it.
 */
package com.miderix.thebrowapp.views

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.helpers.formatDuration
import com.miderix.thebrowapp.data.model.recreation.Video
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class VideoThumbnail : FrameLayout {

    private var link: String? = null
    /**
     * Read when the image load succeeds, not when loadVideo is called, so a value set in between
     * is the one applied.
     */
    var mForeground = R.drawable.fg_video_overlay_simple_small

    constructor(context: Context) : super(context) { init(context) }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { init(context, attrs) }

    private fun init(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) {
        val inhAttrsArray = context.obtainStyledAttributes(attrs, ATTRS, defStyleAttr, defStyleRes)
        val attrsArray = context.obtainStyledAttributes(attrs, R.styleable.VideoThumbnail, defStyleAttr, defStyleRes)
        setAttributes(attrsArray, inhAttrsArray)
        inhAttrsArray.recycle()
        attrsArray.recycle()
    }

    private fun setAttributes(attrsArray: TypedArray, inhAttrsArray: TypedArray) {
        // Falls back to R.style.Text_Video when the XML gives no android:textAppearance; the index
        // is 0 because ATTRS has one entry.
        val textAppearance = inhAttrsArray.getResourceId(ATTRS.indexOf(android.R.attr.textAppearance), R.style.Text_Video)
        View.inflate(context, R.layout.layout_video, this)
        findViewById<TextView>(R.id.videoDurationTxt).setTextAppearance(textAppearance)
        // Any overlaySize other than SMALL, including values beyond BIG, selects the big overlay;
        // a missing attribute counts as SMALL.
        mForeground = if (attrsArray.getInteger(R.styleable.VideoThumbnail_overlaySize, SMALL) != SMALL)
            R.drawable.fg_video_overlay_simple_big
        else R.drawable.fg_video_overlay_simple_small
    }

    fun loadVideo(video: Video) {
        link = video.thumbnailURL
        Picasso.get().load(video.thumbnailURL)
            .placeholder(R.drawable.bg_placeholder)
            .into(findViewById<ImageView>(R.id.thumbnailImg), object : Callback {
                override fun onSuccess() {
                    findViewById<ImageView>(R.id.thumbnailImg).foreground =
                        ContextCompat.getDrawable(context, mForeground)
                }

                override fun onError(e: Exception) {}
            })
        // Set right away, whether or not the thumbnail download succeeds.
        findViewById<TextView>(R.id.videoDurationTxt).text = video.duration.formatDuration(this.context)
    }

    companion object {
        /**
         * These match the values of the overlaySize attribute of R.styleable.VideoThumbnail.
         */
        const val SMALL = 0
        const val BIG = 1

        private val ATTRS = intArrayOf(android.R.attr.textAppearance)
    }
}
