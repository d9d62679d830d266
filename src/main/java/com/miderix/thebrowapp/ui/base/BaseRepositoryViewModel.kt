/*
 * Adds the injected Repository to view models and resolves a language code from the device locale,
 * which the Nomenclature lookup extensions pass on so subclasses filter by predicate alone.
 */
package com.miderix.thebrowapp.ui.base

import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.data.model.Repository
import com.miderix.thebrowapp.data.model.recreation.Nomenclature
import com.miderix.thebrowapp.data.model.recreation.Product
import com.miderix.thebrowapp.data.model.recreation.Substep
import com.miderix.thebrowapp.data.model.recreation.Video
import org.koin.core.inject
import java.util.Locale

abstract class BaseRepositoryViewModel : BaseViewModel() {

    internal val repository: Repository by inject()

    fun getLang(): String {
        val languages = app.resources.getStringArray(R.array.languages)
        val lang = Locale.getDefault().language
        // Only codes listed in R.array.languages are accepted; for example, a device language
        // absent from that array falls back to Constants.DEFAULT_LANGUAGE.
        return languages.find { it == lang } ?: Constants.DEFAULT_LANGUAGE
    }

    /**
     * Each call re-reads the locale through getLang, so a changed device language applies to later
     * lookups.
     */
    internal fun Nomenclature.getSubstepBy(predicate: (Substep) -> Boolean) =
        getSubstepBy(predicate, getLang())

    internal fun Nomenclature.getProductBy(predicate: (Product) -> Boolean) =
        getProductBy(predicate, getLang())

    internal fun Nomenclature.getVideoBy(predicate: (Video) -> Boolean) =
        getVideoBy(predicate, getLang())

    internal fun Nomenclature.filterProductsBy(predicate: (Product) -> Boolean) =
        filterProductsBy(predicate, getLang())

    internal fun Nomenclature.filterVideosBy(predicate: (Video) -> Boolean) =
        filterVideosBy(predicate, getLang())
}
