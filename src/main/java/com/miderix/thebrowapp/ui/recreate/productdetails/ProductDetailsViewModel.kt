/*
 * Prepares one product for its details screen: it publishes the product, fills in missing how-to
 * and presentation video objects, and builds the list of purchase options. Both jobs start in the
 * init block, and their results arrive through repository callbacks, so each update is posted with
 * postValue. The same Product instance is mutated and posted again, so observers see the video
 * fields fill in one at a time.
 */
package com.miderix.thebrowapp.ui.recreate.productdetails

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.miderix.thebrowapp.common.helpers.getNomenclatures
import com.miderix.thebrowapp.common.helpers.localCountryCode
import com.miderix.thebrowapp.data.model.recreation.Nomenclature
import com.miderix.thebrowapp.data.model.recreation.Product
import com.miderix.thebrowapp.data.model.recreation.SaleOption
import com.miderix.thebrowapp.ui.base.BaseRepositoryViewModel
import com.miderix.thebrowapp.views.ChooserFragment.Option

class ProductDetailsViewModel(val product: Product) : BaseRepositoryViewModel() {

    private val productLiveData: MutableLiveData<Product> = MutableLiveData()

    fun product(): LiveData<Product> = productLiveData

    private val productSalesOptionsLiveData: MutableLiveData<List<Option>> = MutableLiveData()

    fun productSalesOptions(): LiveData<List<Option>> = productSalesOptionsLiveData

    /**
     * Returns an empty list until processData has posted options; because postValue delivers
     * later, the value can lag just after a post.
     */
    fun getOptions(): List<Option> {
        return productSalesOptions().value ?: listOf()
    }

    /**
     * The product is posted first, so the screen can show it before the videos or sale options
     * resolve.
     */
    init {
        processProductData()
        fetchData()
    }

    private fun processProductData() {
        productLiveData.postValue(product)
        // A request is made only when an id is set and no object is present, so an already filled
        // howToVideoObj costs no lookup.
        if (product.howToVideo != null && product.howToVideoObj == null) {
            // On failure, look the video up in the bundled nomenclature
            repository.getVideo(product.howToVideo, getLang(), { video ->
                product.howToVideoObj = video
                productLiveData.postValue(product)
            }, {
                product.howToVideoObj = app.getNomenclatures().getVideoBy { product.howToVideo != null && it.id == product.howToVideo }
                productLiveData.postValue(product)
            })
        }
        if (product.presentationVideo != null && product.presentationVideoObj == null) {
            repository.getVideo(product.presentationVideo, getLang(), { video ->
                product.presentationVideoObj = video
                productLiveData.postValue(product)
            }, {
                product.presentationVideoObj = app.getNomenclatures().getVideoBy { product.presentationVideo != null && it.id == product.presentationVideo }
                productLiveData.postValue(product)
            })
        }
    }

    private fun fetchData() {
        repository.getNomenclature({ nomenclature ->
            processData(nomenclature)
        }, {
            processData(app.getNomenclatures())
        })
    }

    private fun processData(nomenclature: Nomenclature) {
        val countryCode = localCountryCode()
        // Regions match regardless of case, so regionCode "de" matches a country code of "DE"; a
        // null regionCode never matches, because the safe call yields null rather than true.
        var sales = nomenclature.productSales.filter { it.productId == product.id && it.regionCode?.equals(countryCode, true) == true }
        // No sales for the local region: use the default ones
        if (sales.isEmpty()) {
            sales = nomenclature.defaultProductSales.filter { it.productId == product.id }
        }
        // If the default list is empty too, nothing is posted and getOptions keeps returning an
        // empty list.
        if (sales.isNotEmpty()) {
            // vendorName stays null when no vendor id matches, and the option label then falls
            // back to the sale link's option name.
            sales.forEach { sale ->
                sale.vendorName = nomenclature.vendors.firstOrNull { vendor -> sale.vendorId == vendor.id }?.name
            }
            val options = sales.map {
                val saleLink = SaleOption.getValue(it.vendorId, it.url)
                Option(it.vendorName ?: saleLink.option.name, saleLink.option.icon, saleLink)
            }
            productSalesOptionsLiveData.postValue(options)
        }
    }

}
