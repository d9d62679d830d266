package com.miderix.thebrowapp.ui.recreate.products

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.miderix.thebrowapp.AppTestBase
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.offlinePicasso
import com.miderix.thebrowapp.adapters.helper.ProductItem
import com.miderix.thebrowapp.data.model.recreation.Product
import com.miderix.thebrowapp.ui.recreate.productdetails.ProductDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.Serializable

@RunWith(RobolectricTestRunner::class)
class ProductsActivityTest : AppTestBase() {
    @Before
    fun picasso() = offlinePicasso()


    /** The technique's products in the given order; a tap opens the details of that product. */
    @Test
    fun gridShowsTheGivenProductsAndOpensDetails() {
        // As RecreateActivity and ConfirmationActivity put it: the technique's ids as a Serializable list.
        val intent = Intent(RuntimeEnvironment.getApplication(), ProductsActivity::class.java)
            .putExtra("product_ids", arrayListOf(9, 5, 8) as Serializable)
        val activity = Robolectric.buildActivity(ProductsActivity::class.java, intent).setup().get()
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.productList)
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        assertEquals(3, list.adapter!!.itemCount)
        val names = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.name).text.toString() }
        assertEquals(listOf(9, 5, 8), activity.viewModel.products.map { it.id })
        assertEquals(activity.viewModel.products.map { it.name }, names)

        list.getChildAt(1).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ProductDetailsActivity::class.java.name, next.component?.className)
        assertEquals(5, next.getParcelableExtra<Product>("product")!!.id)
    }

    /** No ids gives an empty grid; a product with an active campaign is marked new, one without is not; the ids given again list each product once. */
    @Test
    fun emptyExtrasAndNewFlag() {
        val empty = Robolectric.buildActivity(ProductsActivity::class.java).setup().get()
        idle()
        assertEquals(0, empty.findViewById<RecyclerView>(R.id.productList).adapter!!.itemCount)

        val vm = ProductsViewModel()
        val items = mutableListOf<ProductItem>()
        vm.items().observeForever { l -> items.addAll(l.map { it as ProductItem }) }
        vm.setIntentData(android.os.Bundle().apply { putIntegerArrayList("product_ids", arrayListOf(2, 1)) })
        idle()
        assertEquals(listOf(2, 1), items.map { it.product.id })
        assertTrue(items[0].product.isNew)
        assertFalse(items[1].product.isNew)

        // A rotation hands the retained view model the same extras again: the grid keeps one of each.
        vm.setIntentData(android.os.Bundle().apply { putIntegerArrayList("product_ids", arrayListOf(2, 1)) })
        idle()
        assertEquals(listOf(2, 1), vm.items().value!!.map { (it as ProductItem).product.id })
    }
}
