/*
 * Holds the catalogue lists in lateinit fields that must all be assigned before use, or reading
 * them throws. The single-item getters may fall back to another language. The filter methods
 * return only matches in the requested language and have no fallback.
 */
package com.miderix.thebrowapp.data.model.recreation

import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.data.model.Localizable

class Nomenclature {
    lateinit var products: List<Product>
    lateinit var productSales: List<ProductSale>
    lateinit var defaultProductSales: List<ProductSale>
    lateinit var campaigns: List<Campaign>
    lateinit var vendors: List<Vendor>
    lateinit var consultations: List<RegionConsultation>
    lateinit var videos: List<Video>
    lateinit var looks: List<Look>
    lateinit var substeps: List<Substep>

    fun getProductBy(predicate: (Product) -> Boolean, lang: String): Product? {
        return findBy(products, lang, predicate)
    }

    fun getVideoBy(predicate: (Video) -> Boolean, lang: String): Video? {
        return findBy(videos, lang, predicate)
    }

    fun getSubstepBy(predicate: (Substep) -> Boolean, lang: String): Substep? {
        return findBy(substeps, lang, predicate)
    }

    fun filterProductsBy(predicate: (Product) -> Boolean, lang: String): List<Product> {
        return filterBy(products, lang, predicate)
    }

    fun filterVideosBy(predicate: (Video) -> Boolean, lang: String): List<Video> {
        return filterBy(videos, lang, predicate)
    }

    // Prefers the entry in the requested language, falls back to English
    private fun <T: Localizable> findBy(list: List<T>, lang: String, predicate: (T) -> Boolean) : T? {
        // All predicate matches are collected first, and the language passes run only over them.
        // If nothing matches in either language the result is null, so a single match tagged with
        // some third language yields null.
        val matches = list.filter { predicate(it) }
        return matches.firstOrNull { t -> t.lng == lang }
            ?: matches.firstOrNull { t -> t.lng == Constants.DEFAULT_LANGUAGE }
    }

    private fun <T: Localizable> filterBy(list: List<T>, lang: String, predicate: (T) -> Boolean) : List<T>
        = list.filter { predicate(it) && it.lng == lang}
}
