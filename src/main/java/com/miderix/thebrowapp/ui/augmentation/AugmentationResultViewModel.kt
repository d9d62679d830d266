/*
 * Supplies the result screen with the cached augmentation photo file. It also gives a thin layer
 * over SharedPreferencesManager that saves the preferred shape and color and reads the technique
 * id and the mirror intro flag.
 */
package com.miderix.thebrowapp.ui.augmentation

import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.miderix.thebrowapp.common.helpers.getCompositeId
import com.miderix.thebrowapp.common.helpers.getPathFromCache
import com.miderix.thebrowapp.data.model.augmentation.EyebrowData
import com.miderix.thebrowapp.ui.base.BaseViewModel
import java.io.File
import org.koin.core.inject

class AugmentationResultViewModel : BaseViewModel() {

    private val sharedPreferencesManager: SharedPreferencesManager by inject()


    /**
     * Lazy, so the cache path is resolved on the first access to file and the same File is reused
     * afterwards.
     */
    private val augmentationPhoto: File by lazy {
        File(
            app.getPathFromCache(
                Constants.PHOTO_AUGMENTATION
            )
        )
    }

    val file: File
        get() = augmentationPhoto

    fun savePreferredEyebrowData(eyebrowData: EyebrowData) {
        // Stored by enum name, which AugmentationViewModel turns back into a Stencil with valueOf.
        sharedPreferencesManager.preferredShape = eyebrowData.stencil.name
        sharedPreferencesManager.preferredColor = eyebrowData.color
    }

    fun getTechniqueIdFromSurvey(): String = sharedPreferencesManager.getCompositeId(app)

    fun checkIfIntroShown() = sharedPreferencesManager.mirrorIntroShown

}
