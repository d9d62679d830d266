/*
 * Runs a live eyebrow try-on screen in which two horizontal carousels choose an eyebrow shade and
 * shape, and the chosen pair drives the rendering view. The view model supplies both picker lists
 * and receives each choice. Each selection also builds a "shape-shade" SKU from the on-screen
 * labels and passes it to the rendering manager. The shutter button takes a snapshot, which the
 * view model writes to cache before the result screen opens. An informative pop-up from a view
 * stub runs on a 15-second timer and hides itself when the timer ends.
 */
package com.miderix.thebrowapp.ui.augmentation

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewStub
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.adapters.PickerAdapter
import com.miderix.thebrowapp.adapters.ShadePickerAdapter
import com.miderix.thebrowapp.adapters.ShapePickerAdapter
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.displayInformativePopUp
import com.miderix.thebrowapp.common.helpers.AnalyticsEvent
import com.miderix.thebrowapp.common.helpers.DisplayRotationHelper
import com.miderix.thebrowapp.common.helpers.TrackingStateHelper
import com.miderix.thebrowapp.common.helpers.getScreenWidth
import com.miderix.thebrowapp.common.rendering.BackgroundRenderer
import com.miderix.thebrowapp.data.PickerItem
import com.miderix.thebrowapp.data.model.augmentation.EyebrowData
import com.miderix.thebrowapp.ui.base.BaseToolbarActivity
import com.miderix.thebrowapp.ui.base.interfaces.PopUpInterface
import com.miderix.thebrowapp.ui.face_analysis.FaceAnalysisActivity
import com.miderix.thebrowapp.views.carousel.PickerLayoutManager
import com.pelvalia.facecakemanager.FCView
import com.pelvalia.facecakemanager.ModelStatusListener
import com.pelvalia.facecakemanager.NoSKUsException
import com.pelvalia.facecakemanager.licensing.FCEnvironment
import com.pelvalia.facecakemanager.licensing.ValidationResult
import com.pelvalia.facecakemanager.snapshot.Snapshot
import com.google.ar.core.Camera
import com.google.ar.core.Session

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import org.koin.androidx.viewmodel.ext.android.viewModel

class AugmentationActivity : BaseToolbarActivity<AugmentationViewModel>(R.layout.activity_augmentation), PopUpInterface {

    /**
     * Resolved through Koin, so the view model outlives configuration changes under the activity's
     * lifecycle.
     */
    override val viewModel: AugmentationViewModel by viewModel()

    override val rootView: View
        get() = findViewById<View>(R.id.rootView)

    /**
     * Passed with the CloseModal analytics event when the pop-up's close button is tapped.
     */
    internal var screenName = R.string.analytics_augmentation_original

    /**
     * Length of the pop-up countdown; it also sets the progress bar maximum, so a full bar matches
     * a finished timer.
     */
    override val timerMillis = 15000L

    override var countDownTimer: CountDownTimer? = null

    private lateinit var fcView: FCView
    private lateinit var displayRotationHelper: DisplayRotationHelper
    private val trackingStateHelper = TrackingStateHelper(this)
    private var mWidth = 0
    private var mHeight = 0
    private var installRequested = false
    private var session: Session? = null
    private val backgroundRenderer = BackgroundRenderer()
    internal lateinit var camera: Camera
    private val capturePhoto = AtomicBoolean(false)

    /**
     * Shape half of the try-on SKU, kept apart from the shade so that changing either picker
     * rebuilds the full SKU from both halves.
     */
    private var tryOnShape = "full"
    private var tryOnShade = "chocolate"

     override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
         displayRotationHelper = DisplayRotationHelper( /*context=*/this)

         fcView = findViewById(R.id.fcView)
         // If the asset bundle fails validation, onCreate stops here. The pickers get no layout
         // managers and the view-model observers are never registered, so nothing on the screen
         // can be selected.
         if (fcView.manager.validateBundle(assets, "com.miderix.browapp") != ValidationResult.SUCCESS){
             return
         }
         fcView.manager.setPlatform(FCEnvironment.PROD)

         // Half the screen width is the horizontal centre that the carousel padding is measured
         // from.
         val screenWidth = getScreenWidth() / 2

         val shadeList = findViewById<RecyclerView>(R.id.shadeList)
         shadeList.setPaddingOnList(screenWidth, R.dimen.small_carousel_size)
         val shapeList = findViewById<RecyclerView>(R.id.shapeList)
         shapeList.setPaddingOnList(screenWidth, R.dimen.default_carousel_size)

         findViewById<View>(R.id.selectedShape).setOnClickListener(navigateToFAAction)

         val shadePickerLayoutManager = PickerLayoutManager(this)
         shadePickerLayoutManager.callback = object : PickerLayoutManager.OnItemSelectedListener {
             override fun onItemSelected(layoutPosition: Int) {
                 // The layout position comes from the picker layout manager, so it indexes
                 // straight into the adapter's current item list.
                 val shadePickerItem = (shadeList.adapter as PickerAdapter).getItemAt(layoutPosition)
                 findViewById<TextView>(R.id.shadeLabelTxt).text = getString(shadePickerItem.labelResId)
                 viewModel.changeEyebrowShade(shadePickerItem.content)
                 // Rebuilt from the label just shown, with spaces removed and the text lowercased;
                 // for example, "Dark Brown" becomes "darkbrown".
                 tryOnShade = (findViewById<TextView>(R.id.shadeLabelTxt).text as String).filter { !it.isWhitespace() }.lowercase(Locale.getDefault())
                 tryOn("${tryOnShape}-${tryOnShade}")
             }
         }
         shadeList.layoutManager = shadePickerLayoutManager

         // The second argument turns on the scroll-to-item listener; its ratio controls how far
         // the shade controls are revealed.
         val shapePickerLayoutManager = PickerLayoutManager(this, true, object : PickerLayoutManager.ScrollToItemListener {
             override fun onScrollToLastElement(ratio: Float) {
                 // At ratio 0 the shade controls are fully transparent and shifted down by the
                 // whole shape-list height, and the group is gone; at ratio 1 they are opaque and
                 // in place. For example, a height of 300 and a ratio of 0.25 give alpha 0.25 and
                 // a translation of 225.
                 val reversedProgress = 1 - ratio
                 val value = reversedProgress * findViewById<RecyclerView>(R.id.shapeList).height
                 findViewById<RecyclerView>(R.id.shadeList).setValues(ratio, value)
                 findViewById<TextView>(R.id.shadeLabelTxt).setValues(ratio, value)
                 findViewById<View>(R.id.selectedShade).setValues(ratio, value)
                 findViewById<TextView>(R.id.selectedShapeLabel).setValues(ratio, value)
                 findViewById<Group>(R.id.shadeGroup).visibility = if (ratio == 0f) View.GONE else View.VISIBLE
             }
         })
         shapePickerLayoutManager.callback = object : PickerLayoutManager.OnItemSelectedListener {
             override fun onItemSelected(layoutPosition: Int) {
                 val shapePickerItem = (shapeList.adapter as PickerAdapter).getItemAt(layoutPosition)
                 // Recommended and plain items both apply the shape and make the button take a
                 // photo; only recommended items get the uppercase info label. A custom-action
                 // item keeps the current label, does not change the shape, and turns the button
                 // into a link to face analysis.
                 val (label, clickListener, infoLabel) = if (shapePickerItem.recommended) {
                     viewModel.changeEyebrowShape(shapePickerItem.content)
                     Triple(getString(shapePickerItem.labelResId).replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }, takePhotoAction, getString(R.string.augmentation_recommended).uppercase(Locale.getDefault()))
                 } else if (shapePickerItem.customAction) {
                     Triple(findViewById<TextView>(R.id.selectedShapeLabel).text, navigateToFAAction, getString(shapePickerItem.labelResId))
                 } else {
                     viewModel.changeEyebrowShape(shapePickerItem.content)
                     Triple(getString(shapePickerItem.labelResId).replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }, takePhotoAction, "")
                 }
                 findViewById<View>(R.id.selectedShape).setOnClickListener(clickListener)
                 findViewById<TextView>(R.id.selectedShapeLabel).text = label
                 findViewById<TextView>(R.id.recommendedShapeTxt).text = infoLabel
                 // Spaces are removed, the text is lowercased and the last four characters are
                 // dropped. For example, "Soft Arch Brow" becomes "softarchbrow" and then
                 // "softarch". For a custom item the old label is reused, so the shape half stays
                 // the same.
                 tryOnShape =  (findViewById<TextView>(R.id.selectedShapeLabel).text as String).filter { !it.isWhitespace() }.lowercase(Locale.getDefault()).dropLast(4)
                 tryOn("${tryOnShape}-${tryOnShade}")

             }
         }
         shapeList.layoutManager = shapePickerLayoutManager

         viewModel.shades().observe(this, Observer<ArrayList<PickerItem>> { shadeItems ->
             val position = shadeItems.indexOfFirst { it.selected }
             // Each new list gets a new adapter; tapping an item only scrolls to it, and the
             // scroll's selection callback then applies it.
             shadeList.adapter = ShadePickerAdapter(shadeItems).apply { clickListener = object : PickerAdapter.OnClickListener { override fun onItemClicked(position: Int) = shadeList.smoothScrollToPosition(position) } }
             // post waits for the new adapter to be laid out, and the extra 300 ms delay comes
             // before the scroll to the preselected item. Haptics are switched on only after that
             // first scroll has started.
             shadeList.post {
                 Handler(Looper.getMainLooper()).postDelayed({
                     shadeList.smoothScrollToPosition(position)
                     (shadeList.layoutManager as PickerLayoutManager).hasHaptic = true
                 }, DELAY_TIME)
             }
         })

         viewModel.shapes().observe(this, Observer<ArrayList<PickerItem>> { shapeItems ->
             val position = shapeItems.indexOfFirst { it.selected }
             shapeList.adapter = ShapePickerAdapter(shapeItems).apply { clickListener = object : PickerAdapter.OnClickListener { override fun onItemClicked(position: Int) = shapeList.smoothScrollToPosition(position) } }
             // Same timing as the shade list, but the shape list is also made visible only at this
             // point.
             shapeList.post {
                 Handler(Looper.getMainLooper()).postDelayed({
                     shapeList.visibility = View.VISIBLE
                     shapeList.smoothScrollToPosition(position)
                     // For the first item, updateScaleOn(0) is also called directly alongside the
                     // scroll.
                     if(position == 0) {
                         (shapeList.layoutManager as PickerLayoutManager).updateScaleOn(position)

                     }
                     (shapeList.layoutManager as PickerLayoutManager).hasHaptic = true
                 }, DELAY_TIME)
             }
         })

         // Fires after the view model has finished writing the snapshot. The loader is dismissed
         // before the result screen opens.
         viewModel.writeCompleted().observe(this, Observer<EyebrowData> {
             dismissLoader()
             Intent(this, AugmentationResultActivity::class.java).apply {
                 putExtra(Constants.EYEBROW_DATA, it)
                 // Both the result screen and face analysis use request code REQ_CODE_FINISH.
                 startActivityForResult(this, Constants.REQ_CODE_FINISH)
             }
         })

         viewModel.showPopup().observe(this, Observer<Unit> {
             showPopup()
         })

    }

    /**
     * Shared click handler for the selected-shape button whenever a normal or recommended shape is
     * chosen.
     */
    internal val takePhotoAction = View.OnClickListener {
        takeSnapshot()
    }

    internal val navigateToFAAction = View.OnClickListener {
        trackEvent(AnalyticsEvent.AugmentationFaceAnalysis())
        Intent(this, FaceAnalysisActivity::class.java).apply {
            startActivityForResult(this, Constants.REQ_CODE_FINISH)
        }
    }

    private fun showPopup() {
        // The listener has to be set before inflate(), because the pop-up's views only exist once
        // the stub has been replaced.
        findViewById<ViewStub>(R.id.popUpStub).setOnInflateListener { _, _ ->
            findViewById<ProgressBar>(R.id.progressBar).max = timerMillis.toInt()
            findViewById<ImageButton>(R.id.popUpCloseBtn).setOnClickListener {
                trackEvent(AnalyticsEvent.CloseModal(screenName))
                cancelTimer()
                displayPopUp(false)
            }
            findViewById<TextView>(R.id.popUpTitleTxt).setText(R.string.augmentation_popup_title)
            findViewById<TextView>(R.id.popUpMsgTxt).setText(R.string.augmentation_popup_message)
            findViewById<TextView>(R.id.popUpInfoTxt).setText(R.string.augmentation_popup_info)
            findViewById<Group>(R.id.popUpInfo).visibility = View.VISIBLE
            startTimer()
        }
        findViewById<ViewStub>(R.id.popUpStub).inflate()
    }

    /**
     * Both sides are padded by half the screen minus half an item, so the first and last items can
     * sit centred. For example, with a screen width of 1080 and a 200 px item, each side gets 540
     * − 100 = 440 px.
     */
    private fun RecyclerView.setPaddingOnList(screenWidth: Int, sizeId: Int) = setPadding(screenWidth - (resources.getDimensionPixelSize(sizeId)/2), 0, screenWidth - (resources.getDimensionPixelSize(sizeId)/2), 0)

    fun View.setValues(opacity: Float, translation: Float) {
        this.alpha = opacity
        this.translationY = translation
    }

    override fun onPause() {
        // The rendering view is paused before the superclass and resumed before the superclass in
        // onResume.
        fcView.pause()
        super.onPause()
    }

    override fun onResume() {
        fcView.resume()
        super.onResume()
    }

    override fun onDestroy() {
        fcView.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * Delay in milliseconds before each carousel scrolls to its preselected item.
         */
        const val DELAY_TIME = 300L
    }

    override fun doOnTick(millisUntilFinished: Long) {
        // The progress bar shows elapsed time; with 12000 ms remaining of 15000, progress is 3000.
        findViewById<ProgressBar>(R.id.progressBar).progress = (timerMillis - millisUntilFinished).toInt()
    }

    override fun doOnFinish() {
        displayPopUp(false)
    }

    override fun displayPopUp(visibility: Boolean) {
        // While the stub is still in the layout, the pop-up has not been inflated, so there is
        // nothing to show or hide.
        if (findViewById<ViewStub>(R.id.popUpStub) != null) return
        displayInformativePopUp(visible = visibility)
    }

    override fun onStop() {
        super.onStop()
        // Stopping the timer here means no tick or finish callback touches the pop-up while the
        // screen is not visible.
        cancelTimer()
    }


    private fun takeSnapshot() {
        fcView.snapshot(
            object : Snapshot {
                override fun onSuccess(bitmap: Bitmap) {
                    // The snapshot is saved for the result screen, which opens once the write completes
                    viewModel.saveImageToCache(bitmap)
                }

                override fun onError() {
                }
            })
    }

    private fun saveImage(image: Bitmap): Uri? {

        val imagesFolder = File(cacheDir, "images")
        var uri: Uri? = null
        try {
            imagesFolder.mkdirs() // create folder if it does not exist
            val file = File(imagesFolder, "shared_image.png")
            if (file.exists())
                file.delete()
            val stream = FileOutputStream(file)
            image.compress(Bitmap.CompressFormat.PNG, 90, stream)
            stream.flush()
            stream.close()
            uri = FileProvider.getUriForFile(
                this,
                "com.miderix.thebrowapp", file
            )
        } catch (e: IOException) {
            print("IOException while trying to write file for sharing: " + e.message)
        }
        return uri
    }
    private fun shareImageUri(uri: Uri) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.type = "image/png"
        startActivity(intent)
    }

    /**
     * The SKU has the form "shape-shade", taken from the two fields above, and is rebuilt on every
     * picker change.
     */
    private fun tryOn(tryOnSKU: String) {
        try {
            // The status listener is installed before the SKU list is assigned, so loading errors
            // for the new SKU are logged.
            fcView.manager.managerOptions.statusListener = object : ModelStatusListener {
                override fun onDownloadingModel(sku: String) {
                }

                override fun onModelReady(skus: List<String>) {
                }

                override fun onError(skus: List<String>, error: Exception) {
                    Log.d(
                        "MainFragment",
                        "encountered an error while loading: "
                                + skus.joinToString() + ". here is more info: "
                                + error.localizedMessage
                    )
                }
            }
            // Assigning the SKU list is the step that switches the eyebrows being rendered.
            // NoSKUsException from the manager is only logged.
            fcView.manager.managerOptions.SKUs = listOf(tryOnSKU)
        } catch (e: NoSKUsException) {
            Log.d("MainFragment", "No SKU found")
        }
    }
}
