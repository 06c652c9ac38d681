/*
 * Tests ProductListActivity across the entry modes chosen by intent extras: a category tile, all
 * products, a keyword search, and a list of product ids. open saves the pin code and then copies
 * the extras into the intent. titles binds every row and reads its title, so its result also
 * serves to make all rows exist. The later tests edit adapter data through Gson round trips, then
 * rebind rows or holders to check how each row is drawn.
 */
package co.calnoria

import android.content.Intent
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.calnoria.activities.ProductDetailsActivity
import co.calnoria.activities.ProductListActivity
import co.calnoria.adapters.ProductListAdapter
import co.calnoria.model.Data
import co.calnoria.utils.MyGridLayoutManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class ProductListTest : ShopTest() {
    private fun open(pin: String, vararg extras: Pair<String, Any>): ProductListActivity {
        prefs.putString("saved_pin_code_key", pin)
        val intent = Intent()
        // Integer lists go in as integer array lists, and every other value is cast to String. A
        // value of any other type throws.
        for ((k, v) in extras) if (v is ArrayList<*>) intent.putIntegerArrayListExtra(k, v as ArrayList<Int>) else intent.putExtra(k, v as String)
        return launch(ProductListActivity::class.java, intent)
    }

    private fun ProductListActivity.titles(): List<String> {
        val rv = findViewById<RecyclerView>(R.id.rv_products)
        return (0 until rv.adapter!!.itemCount).map { rv.row(it).findViewById<TextView>(R.id.tv_title).text.toString() }
    }

    @Test
    fun categoryTileListsItsProductsWithPinInfoAndTogglesGridAndList() {
        val a = open("600001", "page_title" to "Sea Fish", "type" to "category", "category" to "Sea Fish")
        // The pin info line is filled in last, so waiting for its coupon text also covers the
        // product list.
        waitFor { a.findViewById<TextView>(R.id.tv_pinInfo).text.contains("Use FISH10") }
        assertEquals("Sea Fish", a.findViewById<TextView>(R.id.text_page_title).text.toString())
        assertEquals(listOf("Seer Fish", "Silver Pomfret"), a.titles())
        val info = a.findViewById<TextView>(R.id.tv_pinInfo).text.toString()
        // Delivery terms and coupon offers for the pin appear in one line, separated by ●.
        assertTrue(info, info.startsWith("Free delivery on orders above \u20B9500 for Pin 600001 ● Use WELCOME50 to flat Rs.50 off"))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ln_pinInfo).visibility)

        val rv = a.findViewById<RecyclerView>(R.id.rv_products)
        // titles() binds every row first so that row 1 has a holder. With a 1080 px wide list, 540
        // px rows give 2 columns and 1080 px rows give 1.
        fun columns() = a.titles().let { 1080 / rv.findViewHolderForAdapterPosition(1)!!.itemView.width }
        assertEquals(2, columns())
        a.findViewById<View>(R.id.ln_listType).performClick()
        assertEquals(LinearLayoutManager::class.java, rv.layoutManager!!.javaClass)
        assertEquals(1, columns())
        a.findViewById<View>(R.id.ln_listType).performClick()
        assertTrue(rv.layoutManager is MyGridLayoutManager)
        assertEquals(2, columns())

        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val next = nextStarted(a)!!
        assertEquals(ProductDetailsActivity::class.java.name, next.component!!.className)
        // Row 1 is Silver Pomfret. The tap passes the whole product as serialized Data.
        assertEquals(102, (next.getSerializableExtra("data") as co.calnoria.model.Data).id)
    }

    @Test
    fun sortByPriceFromTheBottomSheetReordersAndResets() {
        val a = open("600001", "page_title" to "All Products")
        waitFor { a.findViewById<RecyclerView>(R.id.rv_products).adapter!!.itemCount == 4 }
        // With no sort applied, the order is the one the server sent.
        val seed = listOf("Seer Fish", "Silver Pomfret", "Tiger Prawns", "Chicken Curry Cut")
        assertEquals(seed, a.titles())
        fun sort(rb: Int, expected: List<String>) {
            a.findViewById<View>(R.id.ln_sortBy).performClick()
            ShadowDialog.getLatestDialog().findViewById<RadioButton>(rb).performClick()
            waitFor { a.titles() == expected }
            // Picking an option applies it and closes the sort sheet.
            assertTrue(!ShadowDialog.getLatestDialog().isShowing)
        }
        sort(R.id.rb_LowToHigh, listOf("Chicken Curry Cut", "Tiger Prawns", "Seer Fish", "Silver Pomfret"))
        sort(R.id.rb_highToLow, listOf("Silver Pomfret", "Seer Fish", "Tiger Prawns", "Chicken Curry Cut"))
        a.findViewById<View>(R.id.ln_sortBy).performClick()
        // Reopening the sheet shows the last choice still checked.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<RadioButton>(R.id.rb_highToLow).isChecked)
        ShadowDialog.getLatestDialog().dismiss()
        // rb_none goes back to the server's order, not to the last sorted one.
        sort(R.id.rb_none, seed)
    }

    @Test
    fun secondPageLoadsAtTheEndAndPagingStopsAfterAShortPage() {
        val out = System.out
        val log = ByteArrayOutputStream()
        // Request lines printed to stdout are captured so that search requests can be counted. The
        // finally block restores stdout for later tests.
        System.setOut(PrintStream(log, true))
        try {
            val a = open("641001", "page_title" to "Anchovy", "search_keyword" to "Anchovy")
            val rv = a.findViewById<RecyclerView>(R.id.rv_products)
            // The first page holds 18 results.
            waitFor { rv.adapter!!.itemCount == 18 }
            rv.scrollToPosition(17)
            // Showing the last row asks for page 2, which brings a single result.
            waitFor { rv.adapter!!.itemCount == 19 }
            rv.scrollToPosition(18)
            // After a short page, reaching its end must not ask again. The 1.5 s wait gives any
            // such request time to appear.
            val until = System.currentTimeMillis() + 1500
            waitFor { System.currentTimeMillis() > until }
            val last = rv.findViewHolderForAdapterPosition(18)!!.itemView.findViewById<TextView>(R.id.tv_title)
            assertEquals("Anchovy Dry", last.text.toString())
            assertEquals(19, rv.adapter!!.itemCount)
            // Exactly two searches were sent, one for each page.
            assertEquals(2, Regex("products/search").findAll(log.toString()).count())
        } finally {
            System.setOut(out)
        }
    }

    @Test
    fun emptyResultShowsTheErrorText() {
        // Product 104 gives no result for pin 600002.
        val a = open("600002", "page_title" to "Popular", "product_ids" to arrayListOf(104))
        waitFor { a.findViewById<View>(R.id.tv_errorMsg).visibility == View.VISIBLE }
        assertEquals(View.GONE, a.findViewById<View>(R.id.swipe_refresh).visibility)
    }

    /** All products for 600001 (Seer Fish, Silver Pomfret, Tiger Prawns, Chicken Curry Cut) and their adapter. */
    private fun allProducts(): Pair<RecyclerView, ProductListAdapter> {
        val rv = open("600001", "page_title" to "All Products").findViewById<RecyclerView>(R.id.rv_products)
        waitFor { rv.adapter?.itemCount == 4 }
        return rv to rv.adapter as ProductListAdapter
    }

    private fun Data.edited(edit: JsonObject.() -> Unit): Data = Gson().fromJson(Gson().toJsonTree(this).asJsonObject.apply(edit), Data::class.java)

    @Test
    fun productWithLessStockThanItsMinimumQuantityIsOutOfStock() {
        val (rv, adapter) = allProducts()
        // Raises the minimum quantity above what is in stock, then rebinds row 0 from the edited
        // copy.
        adapter.productList[0] = adapter.productList[0].edited { addProperty("minimum_quantity", 50) } // 40 and 10 in stock
        adapter.notifyItemChanged(0)
        assertEquals(View.VISIBLE, rv.row(0).findViewById<View>(R.id.tv_outOfStock).visibility)
    }

    @Test
    fun reusedRowOfAProductWithoutPictureDropsThePreviousPicturesLoad() {
        val (rv, adapter) = allProducts()
        // Position 3 is replaced by a copy of row 2 with its product-type thumbnail removed.
        adapter.productList[3] = adapter.productList[2].edited { getAsJsonObject("product_type").remove("thumb_image") } // processed
        // A holder created outside the list is rebound by hand, the way a recycled row would be.
        val holder = adapter.onCreateViewHolder(rv, adapter.getItemViewType(0))
        // Each pair binds a row with a picture, then one without. Any load left over from the
        // first bind would still be tagged on the image view.
        for ((from, to) in listOf(2 to 3, 0 to 1)) { // Silver Pomfret has no picture either
            adapter.onBindViewHolder(holder, from)
            adapter.onBindViewHolder(holder, to)
            // The image host cannot be reached here: check that no load is left to land on the row.
            assertNull(holder.im_productImage.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag))
        }
    }
}
