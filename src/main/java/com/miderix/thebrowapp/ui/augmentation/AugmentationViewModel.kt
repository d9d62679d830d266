/*
 * Builds the shade and shape picker lists for the augmentation screen, marks the recommended and
 * preferred items from stored preferences and publishes both lists through LiveData. The init
 * block runs once per view model: it may fire the one-time popup, then builds and marks the lists.
 * changeEyebrowShade and changeEyebrowShape edit preferredEyebrow in memory only. saveImageToCache
 * writes a bitmap to the cache and then posts that same object, so the posted value carries the
 * latest picks. Apart from the popup flag, nothing here writes back to preferences.
 */
package com.miderix.thebrowapp.ui.augmentation

import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.SingleLiveEvent
import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.miderix.thebrowapp.common.helpers.writeToDisk
import com.miderix.thebrowapp.common.schedulers.schedulers
import com.miderix.thebrowapp.data.PickerItem
import com.miderix.thebrowapp.data.model.augmentation.EyebrowData
import com.miderix.thebrowapp.data.model.augmentation.Stencil
import com.miderix.thebrowapp.ui.base.BaseViewModel
import io.reactivex.rxjava3.core.Observable
import org.koin.core.inject

class AugmentationViewModel : BaseViewModel() {
    companion object {
        val TAG: String = AugmentationViewModel::class.java.simpleName
    }

    private val sharedPreferencesManager: SharedPreferencesManager by inject()

    private val shadesLiveData = MutableLiveData<ArrayList<PickerItem>>()
    private val shapesLiveData = MutableLiveData<ArrayList<PickerItem>>()
    private val writeCompletedLiveData = SingleLiveEvent<EyebrowData>()
    private val showPopupLiveData = SingleLiveEvent<Unit>()

    /**
     * Both are set in init from preferences. recommendedEyebrow is read only for marking, while
     * preferredEyebrow is changed by the picker methods and posted after a write.
     */
    private var recommendedEyebrow: EyebrowData
    private var preferredEyebrow: EyebrowData

    fun shades(): LiveData<ArrayList<PickerItem>> = shadesLiveData

    fun shapes(): LiveData<ArrayList<PickerItem>> = shapesLiveData

    fun writeCompleted(): LiveData<EyebrowData> = writeCompletedLiveData

    fun showPopup(): LiveData<Unit> = showPopupLiveData

    init {
        // The flag is stored right after the event fires, so the popup fires at most once while
        // the stored flag stays true.
        if (!sharedPreferencesManager.augmentationPopupDisplayed) {
            showPopupLiveData.call()
            sharedPreferencesManager.augmentationPopupDisplayed = true
        }
        val shadesList = initShades()
        val shapesList = initShapes()
        // Stencil.valueOf throws IllegalArgumentException unless the stored shape is exactly the
        // name of a Stencil constant.
        recommendedEyebrow = EyebrowData(
            Stencil.valueOf(sharedPreferencesManager.recommendedShape),
            sharedPreferencesManager.recommendedColor
        )
        preferredEyebrow = EyebrowData(
            Stencil.valueOf(sharedPreferencesManager.preferredShape), sharedPreferencesManager.preferredColor
        )
        // Shade items hold String content and shape items hold Stencil content, or none for the
        // face-analysis redirect. If nothing matches, no item is marked. One item can be both
        // selected and recommended.
        shadesList.firstOrNull { it.content as String == preferredEyebrow.color }?.selected = true
        shadesList.firstOrNull { it.content as String == recommendedEyebrow.color }?.recommended = true
        // Shape content is cast as Stencil? so that the redirect item's empty content compares as
        // null instead of failing the cast.
        shapesList.firstOrNull { it.content as Stencil? == recommendedEyebrow.stencil }?.recommended = true
        shapesList.firstOrNull { it.content as Stencil? == preferredEyebrow.stencil }?.selected = true
        // postValue delivers both lists on the main thread, whichever thread builds the view
        // model.
        shapesLiveData.postValue(shapesList)
        shadesLiveData.postValue(shadesList)
    }

    /**
     * Builds the five arch stencils in a fixed order plus the redirect item, whose position
     * depends on faceAnalyzed: it goes last when the flag is true and first when it is false. For
     * example, before analysis index 0 is the redirect and PETITE_ARCH is at index 1. After
     * analysis PETITE_ARCH is at 0 and the redirect is at 5.
     */
    private fun initShapes(): ArrayList<PickerItem> {
        return arrayListOf<PickerItem>().apply {
            add(
                PickerItem(
                    R.drawable.ic_petite_arch,
                    R.string.petite_arch,
                    false,
                    false,
                    Stencil.PETITE_ARCH
                )
            )
            add(
                PickerItem(
                    R.drawable.ic_slim_high_arch,
                    R.string.slim_high_arch,
                    false,
                    false,
                    Stencil.SLIM_HIGH_ARCH
                )
            )
            add(
                PickerItem(
                    R.drawable.ic_medium_arch,
                    R.string.medium_arch,
                    false,
                    false,
                    Stencil.MEDIUM_ARCH
                )
            )
            add(
                PickerItem(
                    R.drawable.ic_high_arch,
                    R.string.high_arch,
                    false,
                    false,
                    Stencil.HIGH_ARCH
                )
            )
            add(
                PickerItem(
                    R.drawable.ic_full_arch,
                    R.string.full_arch,
                    false,
                    false,
                    Stencil.FULL_ARCH
                )
            )
            // This item carries no Stencil content, so only the five arch items can be passed on
            // to changeEyebrowShape.
            val redirectPickerItem = PickerItem(
                R.drawable.ic_face_analysis_picker,
                R.string.redirect_to_face_analysis,
                false,
                false,
                customAction = true
            )
            if (sharedPreferencesManager.faceAnalyzed) {
                add(redirectPickerItem)
            } else {
                add(0, redirectPickerItem)
            }
        }
    }

    /**
     * Builds twelve shades, each keyed by a lowercase string. A stored preferred or recommended
     * color must equal one of these keys exactly for an item to be marked, and the key is what
     * changeEyebrowShade stores.
     */
    private fun initShades(): ArrayList<PickerItem> {
        return arrayListOf<PickerItem>().apply {
            add(
                PickerItem(
                    R.drawable.blonde,
                    R.string.answer_blonde,
                    false,
                    false,
                    "blonde"
                )
            )
            add(
                PickerItem(
                    R.drawable.taupe,
                    R.string.answer_taupe,
                    false,
                    false,
                    "taupe"
                )
            )
            add(
                PickerItem(
                    R.drawable.strawburn,
                    R.string.answer_strawburn,
                    false,
                    false,
                    "strawburn"
                )
            )
            add(
                PickerItem(
                    R.drawable.caramel,
                    R.string.answer_caramel,
                    false,
                    false,
                    "caramel"
                )
            )
            add(
                PickerItem(
                    R.drawable.soft_brown,
                    R.string.answer_soft_brown,
                    false,
                    false,
                    "soft_brown"
                )
            )
            add(
                PickerItem(
                    R.drawable.auburn,
                    R.string.answer_auburn,
                    false,
                    false,
                    "auburn"
                )
            )
            add(
                PickerItem(
                    R.drawable.chocolate,
                    R.string.answer_chocolate,
                    false,
                    false,
                    "chocolate"
                )
            )
            add(
                PickerItem(
                    R.drawable.medium_brown,
                    R.string.answer_medium_brown,
                    false,
                    false,
                    "medium_brown"
                )
            )
            add(
                PickerItem(
                    R.drawable.dark_brown,
                    R.string.answer_dark_brown,
                    false,
                    false,
                    "dark_brown"
                )
            )
            add(
                PickerItem(
                    R.drawable.ash_brown,
                    R.string.answer_ash_brown,
                    false,
                    false,
                    "ash_brown"
                )
            )
            add(
                PickerItem(
                    R.drawable.ebony,
                    R.string.answer_ebony,
                    false,
                    false,
                    "ebony"
                )
            )
            add(
                PickerItem(
                    R.drawable.granite,
                    R.string.answer_granite,
                    false,
                    false,
                    "granite"
                )
            )
        }

    }

    /**
     * The content must be a shade item's String. It replaces the color on preferredEyebrow in
     * place and is not persisted here.
     */
    fun changeEyebrowShade(content: Any?) {
        preferredEyebrow.color = content as String
    }

    /**
     * Follows the same pattern for shapes: the content must be a Stencil, which the redirect item
     * does not carry.
     */
    fun changeEyebrowShape(content: Any?) {
        preferredEyebrow.stencil = content as Stencil
    }

    /**
     * Writes the bitmap under Constants.PHOTO_AUGMENTATION, the name AugmentationResultViewModel
     * reads the file by, on the threads chosen by schedulers(). An exception thrown by writeToDisk
     * inside create goes to the error callback, and in that case writeCompleted never fires.
     */
    fun saveImageToCache(bitmap: Bitmap) {
        disposables.add(
            Observable.create<String> {
                it.onNext(
                    app.writeToDisk(
                        bitmap,
                        Constants.PHOTO_AUGMENTATION
                    )
                )
            }.schedulers().subscribe(
                {
                    // The String from writeToDisk is ignored. Observers get the live
                    // preferredEyebrow object, so picks changed after this post also show up on
                    // it.
                    writeCompletedLiveData.postValue(preferredEyebrow)
                },
                {
                    // write errors are ignored
                }
            )
        )
    }

}
