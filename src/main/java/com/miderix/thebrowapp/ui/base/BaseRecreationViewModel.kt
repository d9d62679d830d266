/*
 * Loads a technique by techniqueId and then the nomenclature, each from the repository or from
 * app-level data when the repository answers through its second callback, and hands both to the
 * subclass's processData.
 */
package com.miderix.thebrowapp.ui.base

import android.util.Log
import com.miderix.thebrowapp.common.helpers.getNomenclatures
import com.miderix.thebrowapp.common.helpers.getTechnique
import com.miderix.thebrowapp.common.schedulers.schedulers
import com.miderix.thebrowapp.data.model.recreation.Nomenclature
import com.miderix.thebrowapp.data.model.recreation.Technique
import io.reactivex.rxjava3.core.Observable

abstract class BaseRecreationViewModel : BaseRepositoryViewModel() {

    /**
     * Must be assigned before fetchData runs; reading it unset throws.
     */
    internal lateinit var techniqueId: String

    fun fetchData() {
        // The subscription goes into disposables, so onCleared disposes it.
        disposables.add(Observable.create<Technique> { sub ->
            repository.getTechnique(techniqueId,
                { sub.onNext(it) },
                { sub.onNext(app.getTechnique(techniqueId)) })
        }.schedulers().subscribe({ technique ->
            repository.getNomenclature(
                { nomenclature -> processData(technique, nomenclature) },
                { processData(technique, app.getNomenclatures()) })
        }, { e ->
            Log.d(TAG, e.message ?: "")
        }))
    }

    abstract fun processData(technique: Technique, nomenclature: Nomenclature)

    companion object {
        // Log tag for errors from fetchData.
        val TAG: String = BaseRecreationViewModel::class.java.simpleName
    }
}
