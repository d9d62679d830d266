/*
 * Loads a nomenclature and splits it into four observable lists: looks with their videos attached,
 * how-to products, tutorial videos and product videos. Loading starts in the init block, and
 * LiveData keeps the last posted value, so observers that attach later still receive it. Only the
 * looks list is posted when empty; the other three are skipped. A separate event reports the
 * stored mirror-intro flag when requested.
 */
package com.miderix.thebrowapp.ui.mastery

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.SingleLiveEvent
import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.miderix.thebrowapp.common.helpers.getNomenclatures
import com.miderix.thebrowapp.data.model.recreation.Look
import com.miderix.thebrowapp.data.model.recreation.Nomenclature
import com.miderix.thebrowapp.data.model.recreation.Product
import com.miderix.thebrowapp.data.model.recreation.Video
import com.miderix.thebrowapp.ui.base.BaseRepositoryViewModel
import org.koin.core.inject
import java.util.Date

class MasteryViewModel : BaseRepositoryViewModel() {
    private val sharedPreferencesManager: SharedPreferencesManager by inject()

    private val looksLiveData = MutableLiveData<List<Look>>()
    private val howToLiveData = MutableLiveData<List<Product>>()
    private val tutorialLiveData = MutableLiveData<List<Video>>()
    private val productsLiveData = MutableLiveData<List<Video>>()
    private val recreateInfoShownLiveData = SingleLiveEvent<Boolean>()
    /**
     * Reading this before setItem has run throws UninitializedPropertyAccessException.
     */
    lateinit var selectedLook: Look

    fun looks(): LiveData<List<Look>> = looksLiveData

    fun howTo(): LiveData<List<Product>> = howToLiveData

    fun tutorial(): LiveData<List<Video>> = tutorialLiveData

    fun products(): LiveData<List<Video>> = productsLiveData

    fun recreateInfoShown(): LiveData<Boolean> = recreateInfoShownLiveData

    init {
        fetchData()
    }

    private fun fetchData() {
        // Both callbacks go through processNomenclature. The second one processes the nomenclature
        // returned by app.getNomenclatures() instead of the repository's.
        repository.getNomenclature(::processNomenclature) {
            processNomenclature(app.getNomenclatures())
        }
    }

    private fun processNomenclature(nomenclature: Nomenclature) {
        // Each look gets the video whose id equals its videoId.
        nomenclature.looks.forEach { look ->
            look.video = nomenclature.getVideoBy { video -> video.id == look.videoId }
        }
        looksLiveData.postValue(nomenclature.looks)

        nomenclature.filterProductsBy { product -> product.howToVideo != null }
            .map { product ->
                product.howToVideoObj =
                    nomenclature.getVideoBy { video -> video.id == product.howToVideo }
                // Products with no matching campaign keep their existing isNew and startDateTime.
                // The sort below uses those values unchanged.
                nomenclature.campaigns.find { campaign ->
                    product.id == campaign.productId
                }.also { campaign ->
                    campaign?.let {
                        val currentDate = Date()
                        product.isNew = campaign.isActive(currentDate)
                        product.startDateTime = campaign.startDateTime
                    }
                }
                product
            }.let {
                // If no product has a how-to video, nothing is posted, so observers keep any
                // earlier list.
                if (it.isNotEmpty()) {
                    // New products first, then the most recent start date
                    val sortedProducts =
                        it.sortedWith(compareByDescending<Product> { p -> p.isNew }.thenByDescending { p -> p.startDateTime })
                    // Example: A(new, start 1), B(not new, start 2) and C(new, start 2) sort to C,
                    // A, B.
                    howToLiveData.postValue(sortedProducts)
                }
            }

        // A video whose tags are null counts as not matching.
        nomenclature.filterVideosBy { video -> video.tags?.contains(Constants.MASTERY_TAG_TUTORIALS) ?: false }
            .let { videos ->
                if (videos.isNotEmpty()) {
                    tutorialLiveData.postValue(videos)
                }
            }

        nomenclature.filterVideosBy { video -> video.tags?.contains(Constants.MASTERY_TAG_PRODUCTS) ?: false }
            .let { videos ->
                if (videos.isNotEmpty()) {
                    productsLiveData.postValue(videos)
                }
            }
    }

    fun setItem(item: Look) {
        selectedLook = item
    }

    fun checkIfInfoShown() {
        // postValue can be called off the main thread; observers get the value later, on the main
        // thread.
        recreateInfoShownLiveData.postValue(sharedPreferencesManager.mirrorIntroShown)
    }
}
