/*
 * Draws a blurred copy of what the root given to setupWith paints behind this view, then the
 * overlay colour, then its own children. updateBlur renders the root into a bitmap at one fifth
 * size, shifted by this view's offset inside the root, and has the RenderScriptBlur blur that
 * bitmap. draw stretches the result back to full size. With auto update on, a pre-draw listener on
 * the root's view tree refreshes the blur before every draw pass. Both setupWith and
 * setBlurAlgorithm must be called before anything is blurred.
 */
package com.miderix.blurview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import kotlin.math.ceil

/**
 * A FrameLayout that shows a blurred copy of what the root given to [setupWith] draws behind it,
 * tinted by the overlay colour, under its own children. The root is drawn at 1/5 size, blurred and
 * scaled back up. Without auto update the blur is made once, on the first draw.
 */
class BlurView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), BlurViewFacade {

    /**
     * Null until setupWith; updateBlur does nothing without it.
     */
    private var blurRoot: ViewGroup? = null
    /**
     * Also required: without an algorithm updateBlur returns early and only the overlay colour is
     * drawn.
     */
    private var blurAlgorithm: RenderScriptBlur? = null
    private var blurRadius = DEFAULT_BLUR_RADIUS
    private var overlayColor = Color.TRANSPARENT
    private var frameClearDrawable: Drawable? = null
    /**
     * When true, the offset measured by the first updateBlur is reused instead of being measured
     * again on every update.
     */
    private var hasFixedTransformationMatrix = false
    private var autoUpdate = false
    /**
     * Reused across updates while its size still matches; null makes the next draw build it.
     */
    private var blurredBitmap: Bitmap? = null
    private var offset: IntArray? = null
    /**
     * True only while root.draw runs inside updateBlur, so that draw skips this view instead of
     * painting it into its own source.
     */
    private var capturing = false
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    /**
     * Returning true lets the draw pass go on after the blur has been refreshed.
     */
    private val preDrawListener = ViewTreeObserver.OnPreDrawListener {
        updateBlur()
        true
    }

    init {
        // A ViewGroup skips its own drawing by default, so without this the draw override would
        // not run.
        setWillNotDraw(false)
    }

    fun setupWith(root: ViewGroup): BlurViewFacade {
        blurRoot = root
        blurredBitmap = null
        // Clearing both forces a fresh capture and a fresh offset for the new root.
        offset = null
        return setBlurAutoUpdate(true)
    }

    override fun setBlurAutoUpdate(enabled: Boolean): BlurViewFacade {
        autoUpdate = enabled
        // Removing first keeps the listener from being registered twice when this is called again
        // with true.
        blurRoot?.viewTreeObserver?.removeOnPreDrawListener(preDrawListener)
        if (enabled) blurRoot?.viewTreeObserver?.addOnPreDrawListener(preDrawListener)
        return this
    }

    override fun setHasFixedTransformationMatrix(hasFixedTransformationMatrix: Boolean): BlurViewFacade {
        this.hasFixedTransformationMatrix = hasFixedTransformationMatrix
        return this
    }

    override fun setBlurAlgorithm(algorithm: RenderScriptBlur): BlurViewFacade {
        blurAlgorithm = algorithm
        return this
    }

    override fun setBlurRadius(radius: Float): BlurViewFacade {
        blurRadius = radius
        return this
    }

    override fun setOverlayColor(overlayColor: Int): BlurViewFacade {
        this.overlayColor = overlayColor
        // Only the overlay colour triggers a redraw; the other setters take effect at the next
        // update.
        postInvalidate()
        return this
    }

    override fun setFrameClearDrawable(frameClearDrawable: Drawable?): BlurViewFacade {
        this.frameClearDrawable = frameClearDrawable
        return this
    }

    override fun draw(canvas: Canvas) {
        // While the root is drawn into the blur source, this view leaves itself out.
        if (capturing) return
        if (blurredBitmap == null) updateBlur()
        blurredBitmap?.let {
            canvas.save()
            // Undoes the downscale; for a width of 101 and a bitmap width of 21, x is scaled by
            // 101/21.
            canvas.scale(width.toFloat() / it.width, height.toFloat() / it.height)
            canvas.drawBitmap(it, 0f, 0f, paint)
            canvas.restore()
        }
        canvas.drawColor(overlayColor)
        super.draw(canvas)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // onAttachedToWindow registers the listener again if auto update is on.
        blurRoot?.viewTreeObserver?.removeOnPreDrawListener(preDrawListener)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (autoUpdate) setBlurAutoUpdate(true)
    }

    private fun updateBlur() {
        val root = blurRoot ?: return
        val algorithm = blurAlgorithm ?: return
        if (width == 0 || height == 0) return
        // ceil keeps at least one pixel; a width of 101 gives ceil(20.2) = 21.
        val bitmapWidth = ceil(width * SCALE).toInt()
        val bitmapHeight = ceil(height * SCALE).toInt()
        val bitmap = blurredBitmap?.takeIf { it.width == bitmapWidth && it.height == bitmapHeight }
            ?: Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
        // Where this view lies inside the root; with a fixed matrix it is measured only once.
        val position = offset?.takeIf { hasFixedTransformationMatrix } ?: IntArray(2).also {
            val rootLocation = IntArray(2)
            root.getLocationOnScreen(rootLocation)
            getLocationOnScreen(it)
            it[0] -= rootLocation[0]
            it[1] -= rootLocation[1]
            offset = it
        }
        val canvas = Canvas(bitmap)
        // Maps view pixels onto bitmap pixels, e.g. 21/101 horizontally.
        canvas.scale(bitmapWidth.toFloat() / width, bitmapHeight.toFloat() / height)
        // Shifts the root so that only the part under this view lands in the bitmap.
        canvas.translate(-position[0].toFloat(), -position[1].toFloat())
        frameClearDrawable?.draw(canvas)
        capturing = true
        root.draw(canvas)
        capturing = false
        // The blur works in place, so the bitmap that was drawn into is the one stored.
        blurredBitmap = algorithm.blur(bitmap, blurRadius)
    }

    companion object {
        private const val DEFAULT_BLUR_RADIUS = 16f
        private const val SCALE = 0.2f
    }
}
