/*
 * Tests the product details screen for seeded products. It covers prices and discounts, variants,
 * delivery dates, reviews, coupons, related lists, sharing and the add-to-cart form, including the
 * login step, weight limits and complementary items. open saves the pin code in preferences before
 * launch, because the delivery and cart data depend on the pin. items binds every row of a list so
 * its texts can be read. glideModel uses reflection to read which address Glide was asked to load.
 * review builds a completed purchase and a review through the api, so that review data exists
 * before the screen opens.
 */
package co.calnoria

import android.app.Dialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import co.calnoria.activities.CartListActivity
import co.calnoria.activities.ProductDetailsActivity
import co.calnoria.activities.ProductListActivity
import co.calnoria.adapters.ReviewListAdapter
import co.calnoria.model.Review
import co.calnoria.utils.OTPLoginDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ProductDetailsTest : ShopTest() {
    private fun open(id: Int, pin: String = "600001"): ProductDetailsActivity {
        // Must be written before launch, because the screen reads the saved pin while it starts.
        prefs.putString("saved_pin_code_key", pin)
        return launch(ProductDetailsActivity::class.java, Intent().putExtra("product_id", id))
    }

    private fun ProductDetailsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun ProductDetailsActivity.items(id: Int): List<View> {
        val rv = findViewById<RecyclerView>(id)
        // Binds each row in turn. A list without an adapter gives an empty list, not a failure.
        return (0 until (rv.adapter?.itemCount ?: 0)).map { rv.row(it) }
    }

    private fun ok(dialog: AlertDialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for dismissal so that the next ShadowDialog.getLatestDialog call returns the
        // dialog that comes after this one.
        waitFor { !dialog.isShowing }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun cart(pin: String) = api.getCartDetails("t", authToken, pin).execute().body()!!.products

    @Test
    fun productIdShowsPricesVariantsDeliveryReviewsCouponsRelatedProductsAndShares() {
        val a = open(101)
        // Delivery text, review count, coupons and recommendations each arrive separately. All
        // must be present before the checks.
        waitFor {
            a.text(R.id.tv_deliveryText).startsWith("Get it by: ") && a.text(R.id.tv_review) == "(2 Reviews)" &&
                a.findViewById<View>(R.id.ln_coupons).visibility == View.VISIBLE && a.items(R.id.rv_recommendedProducts).size == 2
        }
        assertEquals("Seer Fish", a.text(R.id.tv_title))
        assertEquals("\u20B9475/-", a.text(R.id.tv_productPrice))
        assertEquals("\u20B9550/-", a.text(R.id.tv_mrp))
        // (550 - 475) / 550 is about 13.6%, shown as 13%, so the fraction is dropped, not rounded.
        assertEquals("13% off", a.text(R.id.tv_off))
        assertEquals("500gm", a.text(R.id.tv_unit))
        assertEquals("5.0", a.text(R.id.tv_ratingValue))
        assertEquals(listOf("Fresh and neatly cut.", "Good, a little bony."), a.items(R.id.rv_reviews).map { it.text(R.id.tv_customerReview) })
        assertEquals(2, a.items(R.id.rv_coupons).size)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ln_similarProducts).visibility)
        assertEquals(setOf("Seer Fish", "Silver Pomfret"), a.items(R.id.rv_similarProducts).map { it.text(R.id.tv_title) }.toSet())
        assertEquals(setOf("Tiger Prawns", "Chicken Curry Cut"), a.items(R.id.rv_recommendedProducts).map { it.text(R.id.tv_title) }.toSet())

        val chat = ComponentName("com.chat", "com.chat.Share")
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.addActivityIfNotPresent(chat)
        pm.addIntentFilterForActivity(chat, IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("image/*") })
        assertEquals("https://img.test/var/seer-steak.png", glideModel(a.findViewById(R.id.im_productImage)))   // the steaks' one picture
        a.findViewById<View>(R.id.ln_share).performClick()
        // Share starts a chooser. The send intent is wrapped in its EXTRA_INTENT, and the title
        // appears there between asterisks.
        assertTrue(nextStarted(a)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("*Seer Fish*"))

        val variants = a.items(R.id.rv_variants)
        assertEquals(listOf("Seer Fish Steaks", "Seer Fish Whole Cleaned"), variants.map { it.text(R.id.tv_title) })
        // Picking the second variant switches the price and discount to that variant and shows its
        // image slider.
        variants[1].findViewById<View>(R.id.ln_root).performClick()
        assertEquals("\u20B9900/-", a.text(R.id.tv_productPrice))
        assertEquals("10% off", a.text(R.id.tv_off))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.fm_slider).visibility)

        waitFor { a.findViewById<View>(R.id.vp_image_slider).findViewById<View>(R.id.im_sliderImage) != null }
        // The image host (img.test) cannot be reached here: stand in for the picture Glide would show.
        a.findViewById<View>(R.id.vp_image_slider).findViewById<ImageView>(R.id.im_sliderImage).setImageBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        // With a picture in the slider, the share attaches a content uri from the app's provider.
        // The text carries the variant price and ends with a link for product 101.
        a.findViewById<View>(R.id.ln_share).performClick()
        val share = nextStarted(a)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val body = share.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(body, body.contains("*Seer Fish*\n\u20B9900/- Only") && body.endsWith("product?ref=101"))
        assertEquals("co.calnoria.provider", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)

        val prawns = open(103)
        // Product 103 shows its selling price per kg, and its picture comes from the product
        // type's address.
        waitFor { prawns.text(R.id.tv_sp) == "\u20B9700/kg" }
        assertEquals("https://img.test/type/prawns.png", glideModel(prawns.findViewById(R.id.im_productImage)))
    }

    @Test
    fun productOpenedOverAnotherListsItsOwnVariants() {
        prefs.putString("saved_pin_code_key", "600001")
        // Built with Robolectric directly so the same instance can receive a second intent through
        // newIntent below.
        val c = Robolectric.buildActivity(ProductDetailsActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity::class.java).putExtra("product_id", 101)).setup()
        waitFor { c.get().items(R.id.rv_variants).size == 2 }
        // The running screen is handed product 102. Its variant list must be replaced, not kept
        // from 101.
        c.newIntent(Intent().putExtra("product_id", 102))
        waitFor { c.get().text(R.id.tv_title) == "Silver Pomfret" }
        assertEquals(listOf("Silver Pomfret", "Silver Pomfret Large"), c.get().items(R.id.rv_variants).map { it.text(R.id.tv_title) })
    }

    /** The address Glide was asked to load into [view]. */
    private fun glideModel(view: ImageView): Any? {
        val request = view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)
        // Reads the private model field of the request stored under Glide's view-target tag. It
        // throws if no load was started on the view.
        return request.javaClass.getDeclaredField("model").apply { isAccessible = true }.get(request)
    }

    /** Logs [mobile] in, buys Silver Pomfret, has it delivered and reviews it. */
    private fun review(mobile: String, rating: Int, text: String) {
        login(mobile)
        addToCart(1003)
        placeOrder(addAddress())
        // The reviewer logs in afresh and places one order, so page 0 of size 1 holds that order.
        val order = api.getOrders("t", authToken, 0, 1).execute().body()!!.data!![0]
        server.setOrderState(order.id!!, "COMPLETED")
        // The review is attached to the id of the order's first item.
        api.addRatingReview("t", authToken, order.order_items!![0].id.toString(), hashMapOf("rating" to rating, "review" to text)).execute()
    }

    @Test
    fun reviewsHideOthersLowRatingsPutOwnFirstAndShowFiveThenMore() {
        review("9000000021", 4, "mine")
        review("9000000022", 5, "theirs")
        // Logs the first reviewer back in, so "mine" counts as the viewer's own review.
        login("9000000021")
        // Low ratings whose text names no customer, or has no text, are others' and hidden.
        listOf("Stale.", null).forEach { server.reviews += mutableMapOf("productTypeId" to 2, "is_visible" to true, "rating" to 1, "review" to it) }
        val a = open(102)
        // 9 = 2 reviews from the tests + 2 added above + the 5 seeded ones implied by the next
        // test's count of 6.
        waitFor { a.text(R.id.tv_review) == "(9 Reviews)" }
        val shown = a.items(R.id.rv_reviews)
        // The viewer's own review comes first, the five highest follow, and neither low review
        // added above is among them.
        assertEquals(listOf("mine", "theirs", "Very fresh.", "Tasty.", "Okay."), shown.map { it.text(R.id.tv_customerReview) })
        // Only the viewer's own review can be edited.
        assertEquals(View.VISIBLE, shown[0].findViewById<View>(R.id.im_edit).visibility)
        assertEquals(View.GONE, shown[1].findViewById<View>(R.id.im_edit).visibility)
        // More reveals the rest, then hides itself.
        a.findViewById<View>(R.id.tv_moreReviews).performClick()
        assertEquals("Small fish.", a.items(R.id.rv_reviews).last().text(R.id.tv_customerReview))
        assertEquals(6, a.items(R.id.rv_reviews).size)
        assertEquals(View.GONE, a.findViewById<View>(R.id.tv_moreReviews).visibility)
    }

    @Test
    fun reviewTextWithATildeIsShownWhole() {
        review("9000000023", 4, "Fresh~ish")
        val a = open(102)
        waitFor { a.text(R.id.tv_review) == "(6 Reviews)" }
        assertEquals("Fresh~ish", a.items(R.id.rv_reviews)[0].text(R.id.tv_customerReview))
        val rv = a.findViewById<RecyclerView>(R.id.rv_reviews)
        (rv.adapter as ReviewListAdapter).addItems(arrayListOf(Review(1, 1, 4, "Fresh~ish", "Asha"))) // text alone, no ids
        // The review's text is bound whole from the adapter item alone, with no order or product
        // ids.
        assertEquals("Fresh~ish", rv.row(0).text(R.id.tv_customerReview))
    }

    @Test
    fun addToCartLogsInFirstThenSendsQuantityWithNoteAndTurnsIntoGoToCart() {
        val a = open(101)
        waitFor { a.text(R.id.tv_productPrice).isNotEmpty() }
        // Nobody is logged in, so adding to the cart first opens the OTP login.
        a.findViewById<View>(R.id.ln_addToCart).performClick()
        val login = ShadowDialog.getLatestDialog() as OTPLoginDialog
        login.findViewById<CheckBox>(R.id.cb_termAndConditions).isChecked = true
        login.findViewById<EditText>(R.id.et_phone).setText("9876543210")
        login.findViewById<View>(R.id.bt_continue).performClick()
        waitFor { server.lastOtp("9876543210") != null && login.findViewById<View>(R.id.ln_otp).visibility == View.VISIBLE }
        // Entering the server's last OTP completes the login without another button press, which
        // leads to the AlertDialog awaited next.
        login.findViewById<EditText>(R.id.et_otp).setText(server.lastOtp("9876543210"))
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        ok(ShadowDialog.getLatestDialog() as AlertDialog)

        val form = ShadowDialog.getLatestDialog()
        // The form shows the product's unit weight, followed by two spaces and an x.
        assertEquals("500gm  x", form.findViewById<TextView>(R.id.tv_weight).text.toString())
        // Quantity index 1 gives 2, and rb2 is the "Keep whole" choice. Both show up in the cart
        // item checked below.
        form.findViewById<Spinner>(R.id.sp_kg).setSelection(1)
        form.findViewById<EditText>(R.id.et_note).setText("thin slices")
        form.findViewById<RadioButton>(R.id.rb2).performClick()
        form.findViewById<View>(R.id.tv_continue).performClick()
        waitFor { a.text(R.id.tv_addToCart) == "Go to cart" && a.text(R.id.tv_cartCount) == "1" }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tv_cartCount).visibility)
        assertEquals("Product added to cart", ShadowToast.getTextOfLatestToast())
        val item = cart("600001")[0].cart_item
        assertEquals(2, item.item_quantity)
        // The note joins the cut choice and the typed note, followed by the weight and count: [500
        // gm x 2].
        assertEquals("\u25CF Keep whole, thin slices [500 gm x 2]", item.additional_data.customer_note)

        // Once the item is in the cart, the same button opens the cart.
        a.findViewById<View>(R.id.ln_addToCart).performClick()
        assertEquals(CartListActivity::class.java.name, nextStarted(a)!!.component!!.className)
    }

    @Test
    fun weightBelowTheMinimumIsRefusedAndKgPlusGramsIsSent() {
        login(pin = "641001")
        val a = open(219, "641001") // its type has an empty picture list
        waitFor { a.text(R.id.tv_minSale) == "500gm" }
        a.findViewById<View>(R.id.ln_addToCart).performClick()
        val form: Dialog = ShadowDialog.getLatestDialog()
        // Gram index 1 alone is below the 500gm minimum. The toast refuses it, the form stays open
        // and the cart stays empty.
        form.findViewById<Spinner>(R.id.sp_gram).setSelection(1)
        form.findViewById<View>(R.id.tv_continue).performClick()
        assertEquals("Minimum order quantity is 500gm", ShadowToast.getTextOfLatestToast())
        assertTrue(form.isShowing)
        assertEquals(0, cart("641001").size)

        form.findViewById<Spinner>(R.id.sp_kg).setSelection(1)
        form.findViewById<View>(R.id.tv_continue).performClick()
        waitFor { a.text(R.id.tv_addToCart) == "Go to cart" }
        // 1250 is the kilogram choice plus the gram choice, sent together as one weight in grams.
        assertEquals(1250, cart("641001")[0].cart_item.item_weight)
    }

    @Test
    fun complementaryItemOffersSimilarProductsInstead() {
        val a = open(220, "641001")
        waitFor { a.text(R.id.tv_title) == "Lemon" }
        // A complementary item is not added. A dialog instead offers similar products, listed
        // through a keyword search on its title.
        a.findViewById<View>(R.id.ln_addToCart).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("This item is complementary"))
        ok(dialog)
        val next = nextStarted(a)!!
        assertEquals(ProductListActivity::class.java.name, next.component!!.className)
        assertEquals("Lemon", next.getStringExtra("search_keyword"))
    }
}
