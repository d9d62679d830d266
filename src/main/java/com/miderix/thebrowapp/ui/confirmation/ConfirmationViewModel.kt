package com.miderix.thebrowapp.ui.confirmation

import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.miderix.thebrowapp.common.helpers.getCompositeId
import com.miderix.thebrowapp.common.helpers.getPathFromCache
import com.miderix.thebrowapp.common.helpers.getTechnique
import com.miderix.thebrowapp.data.model.recreation.Technique
import com.miderix.thebrowapp.ui.base.BaseRepositoryViewModel
import java.io.File
import org.koin.core.inject

class ConfirmationViewModel : BaseRepositoryViewModel() {

    /**
     * Assigned only inside the repository callbacks started in init; null until then, and for good
     * if both the repository and the local lookup fail.
     */
    var technique: Technique? = null
    private val sharedPreferencesManager: SharedPreferencesManager by inject()

    /**
     * Lazy, so the cache path is resolved on the first read of imagePath.
     */
    private val confirmationPhoto: File by lazy {
        File(app.getPathFromCache(Constants.PHOTO_CONFIRMATION))
    }

    val imagePath: File
        get() = confirmationPhoto

    init {
        val compositeId = sharedPreferencesManager.getCompositeId(app)
        // If the repository fails and the local lookup returns null, technique stays unassigned.
        repository.getTechnique(compositeId, onTechnique = {
            technique = it
        }, onFailure = {
            // Fall back to the technique bundled in the local JSON data.
            app.getTechnique(compositeId)?.let { technique = it }
        })
    }
}
