/*
 * Loads the products named by ID in an intent bundle, keeps them in the order the IDs were given,
 * flags each one whose campaign is active now, and publishes them as list items. setIntentData
 * reads the IDs and calls fetchData. fetchData asks the repository for the nomenclature and, in
 * its second callback, falls back to app.getNomenclatures(); both paths go through
 * processNomenclature into processData. Results are posted to LiveData, so they can be produced
 * off the main thread.
 */
package com.miderix.thebrowapp.ui.recreate.products

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.miderix.thebrowapp.adapters.helper.ListItem
import com.miderix.thebrowapp.adapters.helper.ProductItem
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.helpers.getNomenclatures
import com.miderix.thebrowapp.data.model.recreation.Campaign
import com.miderix.thebrowapp.data.model.recreation.Nomenclature
import com.miderix.thebrowapp.data.model.recreation.Product
import com.miderix.thebrowapp.ui.base.BaseRepositoryViewModel
import java.util.Date

class ProductsViewModel : BaseRepositoryViewModel() {

    private val itemsLiveData: MutableLiveData<List<ListItem>> = MutableLiveData()
    private val selectedItemLiveData: MutableLiveData<Int> = MutableLiveData()
    /**
     * Cleared and refilled on each processData call; this same instance is what itemsLiveData
     * emits.
     */
    private var productItems = ArrayList<ProductItem>()

    /**
     * Assigned only in processData; reading it before data arrives throws.
     */
    lateinit var products: List<Product>

    fun items(): LiveData<List<ListItem>> = itemsLiveData

    private fun fetchData(productsIds: List<Int>, selectedId: Int?) {
        repository.getNomenclature(
            { nomenclature -> processNomenclature(nomenclature, productsIds, selectedId) },
            { processNomenclature(app.getNomenclatures(), productsIds, selectedId) }
        )
    }

    private fun processNomenclature(
        nomenclature: Nomenclature,
        productsIds: List<Int>,
        selectedId: Int?
    ) {
        // Maps each ID to its position, e.g. [7, 3, 9] gives {7=0, 3=1, 9=2}, so the filtered
        // products sort back into that order. For a repeated ID, toMap keeps the last position.
        val orderById = productsIds
            .mapIndexed { index, productId -> productId to index }
            .toMap()
        val list = nomenclature.filterProductsBy { productsIds.contains(it.id) }
        processData(
            nomenclature.campaigns,
            list.sortedBy {
                orderById[it.id]
            },
            selectedId
        )
    }

    fun setIntentData(bundle: Bundle?) {
        // getInt yields 0 when the key is absent, so selectedId is null only when the bundle
        // itself is null.
        val selectedId = bundle?.getInt(Constants.PRODUCT_ID)
        bundle
            ?.getIntegerArrayList(Constants.PRODUCT_IDS)
            ?.toList()
            ?.also { fetchData(it, selectedId) } ?: run {
            // Without an ID list nothing is fetched and products stays unassigned.
            itemsLiveData.postValue(emptyList())
        }
    }

    private fun processData(
        campaigns: List<Campaign>,
        products: List<Product>,
        selectedId: Int?
    ) {
        this.products = products
        productItems.clear()
        // apply changes the Product objects themselves. The first campaign with a matching
        // productId decides isNew; with no match isNew is left as it was.
        productItems.addAll(products.map { product ->
            product.apply { campaigns.firstOrNull { it.productId == product.id }?.let { isNew = it.isActive(Date()) } }
        }
            .map { product ->
                ProductItem(
                    product
                )
            })
        // Falls back to 0 when selectedId is null; an ID found in no product gives -1.
        val index = selectedId?.let { products.indexOfFirst { it.id == selectedId } } ?: 0
        itemsLiveData.postValue(productItems)
        selectedItemLiveData.postValue(index)
    }
}
