/*
 * Builds the recreate screen's step and substep lists from a technique and its nomenclature, and
 * publishes them through LiveData. setData reads the technique id from the intent, fires the
 * eyebrow toggle event when a preferred shape is stored, then calls fetchData. processData links
 * substeps to products and videos before posting. The texture names come from the same stored
 * shape.
 */
package com.miderix.thebrowapp.ui.recreate

import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.miderix.thebrowapp.adapters.helper.StepItem
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.SingleLiveEvent
import com.miderix.thebrowapp.common.helpers.localCountryCode
import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.miderix.thebrowapp.data.model.recreation.Nomenclature
import com.miderix.thebrowapp.data.model.recreation.Product
import com.miderix.thebrowapp.data.model.recreation.RegionConsultation
import com.miderix.thebrowapp.data.model.recreation.StepEnum
import com.miderix.thebrowapp.data.model.recreation.SubstepItem
import com.miderix.thebrowapp.data.model.recreation.Technique
import com.miderix.thebrowapp.ui.base.BaseRecreationViewModel

class RecreateViewModel : BaseRecreationViewModel() {

    companion object {
        val TAG = RecreateViewModel::class.java.simpleName
    }

    /**
     * Resolved from Koin on first access, not at construction.
     */
    private val sharedPreferences: SharedPreferencesManager by lazy { getKoin().get<SharedPreferencesManager>() }
    private val substepsLiveData = MutableLiveData<List<StepItem>>()
    private val stepsLiveData = MutableLiveData<List<StepEnum>>()

    private val eyebrowToggleLiveData = SingleLiveEvent<Unit>()

    private val consultations = MutableLiveData<RegionConsultation>()
    /**
     * processData appends to this list and it is never cleared here.
     */
    val techniqueProductIds = arrayListOf<Int>()

    fun substeps(): LiveData<List<StepItem>> = substepsLiveData
    fun steps(): LiveData<List<StepEnum>> = stepsLiveData
    fun eyebrowToggle(): LiveData<Unit> = eyebrowToggleLiveData
    fun consultations(): LiveData<RegionConsultation> = consultations

    override fun processData(technique: Technique, nomenclature: Nomenclature) {
        val substepList = arrayListOf<StepItem>()

        // Substeps whose id has no match in the nomenclature are skipped, but numbering keeps the
        // original positions, so a missing second substep gives numbers 1 and 3.
        technique.techniqueSteps.forEachIndexed { stepIndex, step ->
            step.substepIds.forEachIndexed { subIndex, substepId ->
                nomenclature.getSubstepBy { substep -> substep.id == substepId }?.let { substep ->
                    substep.productId?.let { productId ->
                        substep.product = nomenclature.getProductBy { product -> product.id == productId }?.also { product: Product ->
                            // Attach the product's how-to and presentation video objects by id
                            if (product.howToVideo != null || product.presentationVideo != null) {
                                // The lookup filters once for both ids, then picks each object
                                // from the result; a null id matches no video.
                                nomenclature.filterVideosBy { video -> video.id == product.howToVideo || video.id == product.presentationVideo }.apply {
                                    product.howToVideoObj = this.firstOrNull { it.id == product.howToVideo }
                                    product.presentationVideoObj = this.firstOrNull { it.id == product.presentationVideo }
                                }
                            }
                        }
                    }

                    // For example, stepIndex 0 and subIndex 1 produce substep number 2 of step 1.
                    substepList.add(
                        StepItem(
                            SubstepItem(
                                substep,
                                step.stepId,
                                subIndex + 1,
                                stepIndex + 1
                            )
                        )
                    )
                }
            }
        }
        techniqueProductIds.addAll(technique.techniqueProductIds)

        // Steps are mapped from every technique step, including steps whose substeps were all
        // skipped; postValue allows calls from a background thread.
        stepsLiveData.postValue(technique.techniqueSteps.map { StepEnum.getStep(it.stepId) })
        substepsLiveData.postValue(substepList)

        // Takes the first consultation whose region matches the local country code, ignoring case;
        // with no match nothing is posted and the previous value stays.
        nomenclature.consultations.firstOrNull { it.regionCode.equals(localCountryCode(), true) }
            ?.let { consultations.postValue(it) }
    }

    fun setData(intent: Intent?) {
        // A null intent or a missing extra gives an empty id.
        techniqueId = intent?.getStringExtra(Constants.TECHNIQUE_ID) ?: ""
        checkIfEyebrowExists()
        fetchData()
    }

    /**
     * For example, the shape "arch" gives "models/arch.png" here and "models/arch_OUTLINE.png"
     * below.
     */
    fun getStencilTextureName(): String = "models/" + sharedPreferences.preferredShape + ".png"
    fun getOutlineTextureName(): String = "models/" + sharedPreferences.preferredShape + "_OUTLINE" + ".png"

    private fun checkIfEyebrowExists() {
        // With no stored shape, no toggle event is sent.
        if (sharedPreferences.preferredShape.isNotEmpty()) {
            eyebrowToggleLiveData.call()
        }
    }
}
