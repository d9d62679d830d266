/*
 * Robolectric tests of the product-details screen and its view model, covering vendor choice by
 * country, video rows and the buy flow. A test either launches ProductDetailsActivity with a
 * Product under the "product" extra or launches it bare, and the bare launch also serves to start
 * the app and its injection before a ProductDetailsViewModel is built directly. The default Locale
 * picks the country whose sales are offered, so each test sets it before building the screen or
 * view model. Picasso is put offline before every test, and idle() follows each step that may post
 * work before its results are read.
 */
package com.miderix.thebrowapp.ui.recreate.productdetails

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.miderix.thebrowapp.AppTestBase
import com.miderix.thebrowapp.R
import com.miderix.thebrowapp.offlinePicasso
import com.miderix.thebrowapp.data.model.recreation.Product
import com.miderix.thebrowapp.data.model.recreation.SaleOption
import com.miderix.thebrowapp.ui.player.PlayerActivity
import com.miderix.thebrowapp.views.ChooserFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ProductDetailsActivityTest : AppTestBase() {
    @Before
    fun picasso() = offlinePicasso()

    /**
     * JUnit builds a new instance for every test, so this holds the default Locale from before the
     * test changed it, and restoreLocale puts it back so later tests keep their own country.
     */
    private val locale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    // As ProductsActivity puts it: a Product of the content with its video ids, videos not yet resolved.
    private fun pencil() = Product(id = 1, name = "Brow Pencil", description = "Fine pencil", howToVideo = 1, presentationVideo = 11)

    /** Details with both videos (a tap plays its YouTube key), and "buy" opens the US vendors' chooser, then the shop URL. */
    @Test
    fun detailsPlayVideoAndBuyFromVendor() {
        // US sales give three vendors, the chooser rows checked below.
        Locale.setDefault(Locale.US)
        val intent = Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity::class.java).putExtra("product", pencil())
        // setup() drives the activity through create, start and resume, so the views are bound
        // before the assertions.
        val activity = Robolectric.buildActivity(ProductDetailsActivity::class.java, intent).setup().get()
        idle()
        assertEquals("Fine pencil", activity.findViewById<TextView>(R.id.descriptionTxt).text.toString())
        val video = activity.findViewById<View>(R.id.presentationVideo)
        assertEquals(View.VISIBLE, video.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.howToVideo).visibility)
        // Video 11 lasts 38 s, video 1 95 s.
        assertEquals("0:38", video.findViewById<TextView>(R.id.videoDurationTxt).text.toString())
        // The how-to video lasts 95 s, which is 1 minute and 35 seconds, shown as "1:35" with the
        // seconds padded to two digits.
        assertEquals("1:35", activity.findViewById<View>(R.id.howToVideo).findViewById<TextView>(R.id.videoDurationTxt).text.toString())
        video.performClick()
        // Tapping the presentation row starts PlayerActivity with that video's key as the
        // "video_key" extra.
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals("pR2esN1pR1a", player.getStringExtra("video_key"))

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.buyBtn).visibility)
        activity.findViewById<View>(R.id.buyBtn).performClick()
        idle()
        // The chooser is looked up by its tag, so show() must have used ChooserFragment.TAG; its
        // root's direct TextView children are the vendor rows, in order.
        val chooser = activity.supportFragmentManager.findFragmentByTag(ChooserFragment.TAG) as ChooserFragment
        val rows = (chooser.view as android.view.ViewGroup).let { v -> (0 until v.childCount).map { v.getChildAt(it) } }
            .filterIsInstance<TextView>()
        assertEquals(listOf("Brand Store", "Beauty Hall", "Cosmetics Mart"), rows.map { it.text.toString() })
        // Row 1 is Beauty Hall, which is expected to link to shop 2.
        rows[1].performClick()
        val open = shadowOf(activity).nextStartedActivity
        // The link is not opened directly: it is an ACTION_VIEW intent wrapped in an
        // ACTION_CHOOSER, carried as EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, open.action)
        val view = open.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The URL joins the shop id and the product id, here shop 2 and product 1.
        assertEquals("https://example.com/shop/2/products/1", view.dataString)
    }

    /** Sales of the device's country; else the defaults; none at all (a null product) leaves "buy" hidden. */
    @Test
    fun vendorsByCountry() {
        Robolectric.buildActivity(ProductDetailsActivity::class.java).setup() // starts the App and Koin
        // Builds a fresh view model per country and maps each option to its text and link; the
        // cast fails if an option's tag is not a SaleOption.Link.
        fun vendors(country: String, product: Product = pencil()): List<Pair<String, String>> {
            // java.util.Locale upper-cases the country, so "gb" and "GB" pick the same sales.
            Locale.setDefault(Locale("en", country))
            val vm = ProductDetailsViewModel(product)
            idle()
            return vm.getOptions().map { it.text to (it.tag as SaleOption.Link).url }
        }
        assertEquals(listOf("Brand Store" to "https://example.com/shop/1/products/1", "Beauty Box" to "https://example.com/shop/3/products/1"), vendors("gb"))
        assertEquals(listOf("Brand Store", "Perfumery"), vendors("DE").map { it.first })
        // No sales for France: the default sales.
        assertEquals(listOf("Brand Store", "Beauty Box"), vendors("FR").map { it.first })
        // A default-constructed Product gets no options, even for a country that has sales.
        assertEquals(emptyList<Pair<String, String>>(), vendors("US", Product()))

        // A launch without the "product" extra hides the buy button with GONE, so it takes no
        // space.
        val none = Robolectric.buildActivity(ProductDetailsActivity::class.java).setup().get()
        idle()
        assertEquals(View.GONE, none.findViewById<View>(R.id.buyBtn).visibility)
    }

    @Test
    fun eachSaleKeepsItsOwnUrl() {
        Robolectric.buildActivity(ProductDetailsActivity::class.java).setup() // starts the App and Koin
        Locale.setDefault(Locale.US)
        // Both products are sold by the same vendors
        val pencil = ProductDetailsViewModel(pencil())
        // Both view models get the same vendor first, and the URLs differ only in the product id
        // (1 against 2), so each link follows its own product.
        val pomade = ProductDetailsViewModel(Product(id = 2, name = "Brow Pomade"))
        idle()
        assertEquals("https://example.com/shop/1/products/1", (pencil.getOptions().first().tag as SaleOption.Link).url)
        assertEquals("https://example.com/shop/1/products/2", (pomade.getOptions().first().tag as SaleOption.Link).url)
    }

    @Test
    fun aRecreatedChooserKeepsItsVendors() {
        Locale.setDefault(Locale.US)
        val intent = Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity::class.java).putExtra("product", pencil())
        val controller = Robolectric.buildActivity(ProductDetailsActivity::class.java, intent).setup()
        idle()
        // A chooser the activity does not dismiss at pause, so the system saves it with the activity
        ChooserFragment(controller.get().viewModel.getOptions(), controller.get(), null).show(controller.get().supportFragmentManager, ChooserFragment.TAG)
        idle()
        // recreate() destroys the activity and builds a new one, and the fragment manager restores
        // the chooser into it.
        controller.recreate()
        idle()
        // controller.get() now returns the rebuilt activity, not the one that showed the chooser.
        val chooser = controller.get().supportFragmentManager.findFragmentByTag(ChooserFragment.TAG) as ChooserFragment
        val rows = (chooser.view as android.view.ViewGroup).let { v -> (0 until v.childCount).map { v.getChildAt(it) } }
            .filterIsInstance<TextView>()
        assertEquals(listOf("Brand Store", "Beauty Hall", "Cosmetics Mart"), rows.map { it.text.toString() })
        // Row 2 is Cosmetics Mart, which is expected to link to shop 4 for product 1.
        rows[2].performClick()
        val view = shadowOf(controller.get()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://example.com/shop/4/products/1", view.dataString)
    }
}
