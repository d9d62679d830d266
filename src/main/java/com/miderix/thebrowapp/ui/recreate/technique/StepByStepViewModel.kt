/*
 * Turns a technique and its nomenclature into a flat list of step headers, where each expanded
 * header is followed by its substeps, and publishes it through LiveData. processData builds the
 * steps and every substep item once, resolving each substep's product, videos and campaign flag.
 * updateUI then rebuilds the visible list from that state and may post a scroll position. stepId
 * and substepId are read in processData, so setIntentData must store them before processData runs.
 */
package com.miderix.thebrowapp.ui.recreate.technique

import android.os.Bundle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.miderix.thebrowapp.adapters.helper.ListItem
import com.miderix.thebrowapp.adapters.helper.StepCategoryItem
import com.miderix.thebrowapp.adapters.helper.StepItem
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.SingleLiveEvent
import com.miderix.thebrowapp.data.model.recreation.Nomenclature
import com.miderix.thebrowapp.data.model.recreation.Step
import com.miderix.thebrowapp.data.model.recreation.StepEnum
import com.miderix.thebrowapp.data.model.recreation.SubstepItem
import com.miderix.thebrowapp.data.model.recreation.Technique
import com.miderix.thebrowapp.ui.base.BaseRecreationViewModel

import java.util.Date

class StepByStepViewModel : BaseRecreationViewModel() {
    companion object {
        val TAG = StepByStepViewModel::class.java
        const val DEFAULT_POSITION = -1
    }

    /**
     * The step named by the intent, which starts expanded; DEFAULT_POSITION means none was given.
     */
    private var stepId: Int = DEFAULT_POSITION
    private var substepId: Int = DEFAULT_POSITION

    private val itemsLiveData = MutableLiveData<List<ListItem>>()
    private val scrollToSubstepLiveData = SingleLiveEvent<Int>()

    private lateinit var steps: List<Step>
    /**
     * Holds every substep of every step, and updateUI filters it by parent step on each rebuild.
     */
    private var substepItems: ArrayList<StepItem> = arrayListOf()

    fun items(): LiveData<List<ListItem>> = itemsLiveData

    fun scrollToSubstep(): LiveData<Int> = scrollToSubstepLiveData

    override fun processData(technique: Technique, nomenclature: Nomenclature) {
        // Indices are 1-based, so the third technique step gets index 3.
        steps = technique.techniqueSteps
            .mapIndexed { index, techniqueStep ->
                Step(StepEnum.getStep(techniqueStep.stepId)).apply {
                    this.index = index + 1
                }
            }

        substepItems.clear()
        technique.techniqueSteps
            .forEachIndexed { stepIndex, stepData ->
                stepData.substepIds.forEachIndexed { substepIndex, substepId ->
                    val substep = nomenclature.getSubstepBy { it.id == substepId } ?: return@forEachIndexed
                    substep.productId?.let { productId ->
                        val product = nomenclature.getProductBy { it.id == productId }
                        product?.let { prod ->
                            if (prod.howToVideo != null || prod.presentationVideo != null) {
                                // A single filter pass fetches both videos, which are then told
                                // apart by id.
                                val videos = nomenclature.filterVideosBy {
                                    it.id == prod.howToVideo || it.id == prod.presentationVideo
                                }
                                prod.howToVideoObj = videos.find { it.id == prod.howToVideo }
                                prod.presentationVideoObj = videos.find { it.id == prod.presentationVideo }
                            }
                            // isNew changes only when a campaign matches the product; otherwise it
                            // keeps its current value.
                            nomenclature.campaigns.find { it.productId == prod.id }?.let { campaign ->
                                prod.isNew = campaign.isActive(Date())
                            }
                        }
                        // The product is assigned even when the lookup returned null.
                        substep.product = product
                    }
                    // Both the substep number and the step number are 1-based.
                    substepItems.add(StepItem(SubstepItem(substep, stepData.stepId, substepIndex + 1, stepIndex + 1)))
                }
            }

        // If no step has the intent's stepId, no step starts expanded.
        if (stepId != DEFAULT_POSITION) {
            steps.find { it.id == stepId }?.expanded = true
        } else {
            // Needs at least one step, because first() throws NoSuchElementException on an empty
            // list.
            steps.first().expanded = true
        }

        updateUI(substepId = substepId)
    }

    /**
     * Update ui with parameters in case the last opened/closed stepId or substepId want to be specified
     *
     * @param substepId The substepId to scroll to after updating ui if it's specified
     * @param expandedStepId The stepId to scroll to after updating ui if it's specified
     */
    private fun updateUI(substepId: Int = DEFAULT_POSITION, expandedStepId: Int = DEFAULT_POSITION) {
        val listItems = mutableListOf<ListItem>()
        for (step in steps) {
            listItems.add(StepCategoryItem(step))
            if (step.expanded) {
                val substeps = substepItems.filter { it.substepItem.parentStepId == step.id }
                listItems.addAll(substeps)
            }
        }
        // postValue allows the call from any thread, and the whole list is replaced on every
        // update.
        itemsLiveData.postValue(listItems)

        if (substepId != DEFAULT_POSITION) {
            // Finds the substep only when its step is expanded; otherwise the index is -1 and no
            // scroll is posted.
            val position = listItems.indexOfFirst { it is StepItem && it.substepItem.substep.id == substepId }
            if (position >= 0 && position < listItems.size)
                scrollToSubstepLiveData.postValue(position)
        }

        if (expandedStepId != DEFAULT_POSITION) {
            // If the header sits at position 4 and has substeps, the scroll goes to 5, its first
            // substep; a header in the last position keeps its own index.
            var position = listItems.indexOfFirst { it is StepCategoryItem && it.step.id == expandedStepId }
            if (position >= 0 && position < listItems.size - 1)
                position++
            scrollToSubstepLiveData.postValue(position)
        }
    }

    /**
     * Called when click on step category
     * If the step is expanded sets collapsed to close it and reverse
     *
     * @param step The step category that was clicked
     */
    fun stepClick(step: Step) {
        var expandedStepId = DEFAULT_POSITION
        steps.find { it.id == step.id }?.let {
            // expandedStepId is set only when opening a step, so collapsing a step causes no
            // scroll.
            if (!it.expanded) expandedStepId = it.id
            it.toggle()
        }
        updateUI(expandedStepId = expandedStepId)
    }

    /**
     * Sets the technique id, stepId and substepId specified in the intent when activity is opened
     * and fetches the data
     *
     * @param extras The intent data to process
     */
    fun setIntentData(extras: Bundle?) {
        // With null extras, the technique id is empty and both ids fall back to DEFAULT_POSITION.
        techniqueId = extras?.getString(Constants.TECHNIQUE_ID) ?: ""
        stepId = extras?.getInt(Constants.STEP_ID, DEFAULT_POSITION) ?: DEFAULT_POSITION
        substepId = extras?.getInt(Constants.SUBSTEP_ID, DEFAULT_POSITION) ?: DEFAULT_POSITION
        fetchData()
    }
}
