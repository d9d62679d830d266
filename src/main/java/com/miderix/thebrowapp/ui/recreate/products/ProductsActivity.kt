/*
 * Shows a two-column grid of the products whose IDs come in the launching intent, and opens a
 * detail screen for a chosen product. onCreate sets up the toolbar and grid, hands the intent
 * extras to the view model, then observes its item list and passes each emission to the adapter.
 * The adapter is given viewProduct as its callback, which forwards the chosen product to
 * ProductDetailsActivity as an extra.
 */
package com.miderix.thebrowapp.ui.recreate.products

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.GridLayoutManager
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.adapters.ProductAdapter
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.helpers.getThemeColor
import com.miderix.thebrowapp.data.model.recreation.Product
import com.miderix.thebrowapp.ui.base.BaseActivity
import com.miderix.thebrowapp.ui.recreate.productdetails.ProductDetailsActivity
import com.miderix.thebrowapp.views.divider.HorizontalDividerItemDecoration
import com.miderix.thebrowapp.views.divider.VerticalDividerItemDecoration
import kotlinx.android.synthetic.main.activity_products.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class ProductsActivity : BaseActivity<ProductsViewModel>(R.layout.activity_products) {

    override val rootView: View
        get() = findViewById<CoordinatorLayout>(R.id.rootView)

    override val viewModel: ProductsViewModel by viewModel()

    /**
     * Lazy, so the adapter is first built when onCreate assigns it to the grid.
     */
    private val listAdapter by lazy { ProductAdapter(::viewProduct) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.navigationIcon?.setTint(getThemeColor(R.attr.colorAccent))

        productList.layoutManager = GridLayoutManager(this, 2)
        productList.adapter = listAdapter
        // Both decorations are transparent, so they only add small_margin spacing between cells;
        // the vertical one also keeps a divider after the last item.
        productList.addItemDecoration(
            HorizontalDividerItemDecoration.Builder(this)
                .color(Color.TRANSPARENT)
                .sizeResId(R.dimen.small_margin)
                .build()
        )
        productList.addItemDecoration(
            VerticalDividerItemDecoration.Builder(this)
                .color(Color.TRANSPARENT)
                .showLastDivider()
                .sizeResId(R.dimen.small_margin)
                .build()
        )

        // Extras may be null; the view model then posts an empty list and the grid stays empty.
        viewModel.setIntentData(intent.extras)

        viewModel.items().observe(this) { listAdapter.setItems(it) }
    }

    override fun onResume() {
        super.onResume()

        // Tracked in onResume, so each return to this screen is recorded again.
        trackScreen(R.string.analytics_products)
    }

    fun viewProduct(product: Product) {
        val intent = Intent(this, ProductDetailsActivity::class.java)
        // The whole Product goes into the intent, so the details screen needs no further lookup.
        intent.putExtra(Constants.PRODUCT, product)
        startActivity(intent)
    }

}
