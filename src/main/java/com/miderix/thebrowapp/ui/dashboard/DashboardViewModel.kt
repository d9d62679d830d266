/*
 * Feeds the dashboard screen with LiveData built from the nomenclature and from values stored in
 * SharedPreferencesManager. Construction starts the nomenclature request at once. processData then
 * publishes the campaigns active today whose product resolves, and the consultation for the local
 * country code. The face-analysis and intro flags are copied from preferences. The two sync
 * methods resend feedback and the e-mail address while preferences still mark them as unsent.
 */
package com.miderix.thebrowapp.ui.dashboard

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.miderix.thebrowapp.common.SingleLiveEvent
import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.miderix.thebrowapp.common.helpers.getCompositeId
import com.miderix.thebrowapp.common.helpers.getNomenclatures
import com.miderix.thebrowapp.common.helpers.localCountryCode
import com.miderix.thebrowapp.data.model.recreation.Nomenclature
import com.miderix.thebrowapp.data.model.recreation.Product
import com.miderix.thebrowapp.data.model.recreation.RegionConsultation
import com.miderix.thebrowapp.ui.base.BaseRepositoryViewModel
import org.koin.core.inject
import java.util.Date

class DashboardViewModel : BaseRepositoryViewModel() {

    private val sharedPreferencesManager: SharedPreferencesManager by inject()

    private val campaignsLiveData: MutableLiveData<List<Product>> = MutableLiveData()

    private val infoShownLiveData: SingleLiveEvent<Boolean> = SingleLiveEvent()

    /**
     * postValue sets the value later on the main thread, so just after construction value is still
     * null and hasAnalyzedFace reports true.
     */
    private val faceAnalyzedLiveData: MutableLiveData<Boolean> =
        MutableLiveData<Boolean>().also { it.postValue(sharedPreferencesManager.faceAnalyzed) }

    private val consultationsLiveData: MutableLiveData<RegionConsultation> = MutableLiveData()

    /**
     * Kotlin runs initializers in declaration order, so this block must stay below the LiveData
     * fields that fetchData may post to.
     */
    init {
        fetchData()
    }

    fun campaigns(): LiveData<List<Product>> = campaignsLiveData
    fun infoShown(): LiveData<Boolean> = infoShownLiveData
    fun faceAnalyzed(): LiveData<Boolean> = faceAnalyzedLiveData
    fun consultation(): LiveData<RegionConsultation> = consultationsLiveData

    fun getTechniqueIdFromSurvey(): String = sharedPreferencesManager.getCompositeId(app)

    // Falls back to the bundled nomenclature when the repository request fails
    private fun fetchData() {
        repository.getNomenclature(
            ::processData
        ) { processData(app.getNomenclatures()) }
    }

    private fun processData(nomenclature: Nomenclature) {
        val products = mutableListOf<Product>()

        nomenclature.campaigns.forEach { campaign ->
            val product = nomenclature.getProductBy { it.id == campaign.productId }
            // Date() is taken per campaign, so every campaign is checked against the current
            // moment. Two active campaigns with the same productId add that product twice.
            if (campaign.isActive(Date()) && product != null) {
                // Sets isNew on the Product object returned by getProductBy.
                product.isNew = true
                products.add(product)
            }
        }

        // Posted even when empty, so observers get an empty list rather than no update.
        campaignsLiveData.postValue(products)

        // Region codes are compared case-insensitively and the first match wins. With no match,
        // consultationsLiveData keeps whatever it held before.
        nomenclature.consultations.firstOrNull { it.regionCode.equals(localCountryCode(), true) }
            ?.let { consultation ->
                consultationsLiveData.postValue(consultation)
            }
    }

    fun checkIfIntroShown() {
        infoShownLiveData.postValue(sharedPreferencesManager.mirrorIntroShown)
    }

    /**
     * A null value means the posted preference has not arrived yet, and it counts as analyzed.
     */
    fun hasAnalyzedFace(): Boolean = faceAnalyzedLiveData.value ?: true

    // Feedback whose send failed stays in preferences marked unsent and is sent again here.
    fun syncFeedback() {
        // For example, a rating of 0 with an empty message sends nothing. The callback stores its
        // Boolean in feedbackSent, so a false result leaves the feedback pending for the next
        // call.
        if (!sharedPreferencesManager.feedbackSent && (sharedPreferencesManager.feedbackRating > 0 || sharedPreferencesManager.feedbackMessage.isNotEmpty())) {
            repository.sendFeedback(sharedPreferencesManager.feedbackRating, sharedPreferencesManager.feedbackMessage) {
                sharedPreferencesManager.feedbackSent = it
            }
        }
    }

    // The e-mail stored in onboarding is sent until a send succeeds.
    fun syncEmail() {
        if (sharedPreferencesManager.userEmail.isNotEmpty() && !sharedPreferencesManager.userEmailWasSynced) {
            repository.sendEmail(sharedPreferencesManager.userEmail, { sharedPreferencesManager.userEmailWasSynced = true }, {})
        }
    }
}
