/*
 * Robolectric tests that drive CartListActivity and CouponListActivity through their views,
 * against the test server and API client set up by ShopTest. Each test logs in, fills the
 * server-side cart and address book through the API, launches the screen, then taps views and
 * waits for the asynchronous loads to show the expected text. Amounts, addresses and coupon codes
 * are read back from the rendered TextViews and, for placed orders, from the server's order list.
 * Failures are shown in dialogs and toasts, so the tests read those through Robolectric's shadows.
 */
package co.calnoria

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import co.calnoria.activities.CartListActivity
import co.calnoria.activities.CouponListActivity
import co.calnoria.activities.OrderSuccessActivity
import co.calnoria.model.AddToCartModel
import co.calnoria.model.AdditionalData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class CartTest : ShopTest() {
    /**
     * Returns a view's text as a plain String, so assertions compare against literal strings such
     * as "Total: ₹1,075".
     */
    private fun CartListActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Types a code into the cart's coupon field and taps apply, the path a user takes when
     * entering a code by hand.
     */
    private fun CartListActivity.applyTyped(code: String) {
        findViewById<EditText>(R.id.et_couponCode).setText(code)
        findViewById<View>(R.id.tv_applyCoupon).performClick()
    }

    /**
     * Selects the payment method whose radio button carries the given tag.
     */
    private fun CartListActivity.choosePayment(mode: String) {
        val group = findViewById<RadioGroup>(R.id.rg_paymentMethods)
        // The payment buttons, the delivery slot and the chosen address arrive asynchronously, so
        // tapping before all three are present would find no button or would place an order with
        // nothing chosen.
        waitFor {
            group.findViewWithTag<RadioButton>(mode) != null && findViewById<RadioGroup>(R.id.rg_deliverySlot).checkedRadioButtonId != -1 &&
                text(R.id.tv_deliveryAddress).contains("\n") // an address is chosen
        }
        group.findViewWithTag<RadioButton>(mode).performClick()
    }

    @Test
    fun cartShowsTotalsDeletesPicksAddressAppliesCouponAndPlacesCodOrder() {
        login()
        addToCart(1001, 1003) // 475 + 600, no delivery charge above 500
        val home = addAddress("Home")
        addAddress("Office") // the newest address is the default one
        val cart = launch(CartListActivity::class.java)
        // Totals and the default address load separately after launch, so the test waits for both
        // before asserting.
        waitFor { cart.text(R.id.tv_finalTotal) == "Total: ₹1,075" && cart.text(R.id.tv_deliveryAddress).startsWith("Office") }
        assertEquals("Delivery charge: FREE", cart.text(R.id.tv_deliveryCharge))
        assertEquals("Discount: -₹75", cart.text(R.id.tv_cartDiscount))

        // Row 1 holds the 600 item, so deleting it leaves 475, which is under 500 and brings in
        // the delivery charge.
        cart.findViewById<RecyclerView>(R.id.rv_cartItems).row(1).findViewById<View>(R.id.im_delete).performClick()
        waitFor { cart.cartItemList.size == 1 && cart.text(R.id.tv_finalTotal) == "Total: ₹515" } // 475 + 40 delivery
        assertEquals("Delivery charge: ₹40", cart.text(R.id.tv_deliveryCharge))

        // Opening the address sheet and picking its second row moves delivery from the Office
        // default to Home; the order checked at the end must carry Home's id.
        cart.findViewById<View>(R.id.tv_changeAddress).performClick()
        cart.findViewById<RecyclerView>(R.id.rv_addressSheet).row(1).performClick()
        waitFor { cart.text(R.id.tv_deliveryAddress).startsWith("Home") }

        cart.applyTyped("SUMMER20")
        waitFor { dialogText() == "Coupon has expired" }
        // Closes the expiry dialog, so it does not cover the cart while the next code is tried.
        ShadowDialog.getLatestDialog().dismiss()
        cart.applyTyped("FISH10") // 10% of 475
        // 475 plus 40 delivery is 515, and 10% of 475 is 47.5, so the exact figure is 467.5; the
        // screen shows 468 and the stored order must also hold 468.0.
        waitFor { cart.text(R.id.tv_finalTotal) == "Total: ₹468" }
        assertEquals("Coupon applied: FISH10", cart.text(R.id.tv_couponApplied))

        cart.choosePayment("COD")
        cart.findViewById<View>(R.id.bt_placeOrder).performClick()
        waitFor { cart.isFinishing }
        // The finishing cart must have started OrderSuccessActivity.
        assertEquals(OrderSuccessActivity::class.java.name, nextStarted(cart)!!.component!!.className)
        // The order is read back from the server, so the checks cover what was sent and not just
        // what the cart displayed.
        val order = api.getOrders("t", authToken, 0, 10).execute().body()!!.data!!.single()
        assertEquals(home, order.customer_address!!.id)
        assertEquals(468.0, order.final_total!!, 0.0)
    }

    @Test
    fun orderWithCouponNoLongerValidOffersRemovingIt() {
        login()
        addToCart(1001, 1006) // 475 + 160
        addAddress()
        val cart = launch(CartListActivity::class.java)
        waitFor { cart.cartItemList.size == 2 }
        // With 475 + 160 = 635 in the cart, the code is accepted when applied.
        cart.applyTyped("WELCOME50") // needs an order value of 300
        waitFor { cart.text(R.id.tv_couponApplied) == "Coupon applied: WELCOME50" }
        // Deleting row 0 leaves only the 160 item, under the coupon's minimum, so the order
        // request meets a coupon that is no longer valid.
        cart.findViewById<RecyclerView>(R.id.rv_cartItems).row(0).findViewById<View>(R.id.im_delete).performClick()
        waitFor { cart.cartItemList.size == 1 }
        cart.choosePayment("COD")
        cart.findViewById<View>(R.id.bt_placeOrder).performClick()
        // The refusal comes as a dialog whose positive button removes the coupon, which shows the
        // coupon entry row again and a toast.
        waitFor { dialogText()?.startsWith("This seems like an invalid coupon code") == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { cart.findViewById<View>(R.id.ln_applyCoupon).visibility == View.VISIBLE }
        assertEquals("Coupon removed.", ShadowToast.getTextOfLatestToast())

        // Makes the next order request fail with no message from the server, so the cart must fall
        // back to its generic error text.
        server.emptyError = "POST /api/customer/orders" // a refusal with no message
        cart.findViewById<View>(R.id.bt_placeOrder).performClick()
        waitFor { dialogText() == "Something went wrong, please try after few seconds." }
    }

    @Test
    fun couponListFromCartListsCouponsOnceAndReturnsTheChosenCode() {
        login()
        addToCart(1001)
        val cart = launch(CartListActivity::class.java)
        waitFor { cart.cartItemList.size == 1 }
        // The cart asks for a coupon through an activity result; the started intent is reused both
        // to build the list screen and to deliver its result back.
        cart.findViewById<View>(R.id.tv_viewCoupons).performClick()
        val request = nextStarted(cart)!!
        val list = Robolectric.buildActivity(CouponListActivity::class.java, request).setup()
        val rv = list.get().findViewById<RecyclerView>(R.id.rv_coupons)
        waitFor { rv.adapter!!.itemCount > 0 }
        // Observes the adapter and then cycles pause and resume, so a reload on resume sets the
        // flag.
        var reloaded = false
        rv.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { reloaded = true }
        })
        list.pause().resume()
        waitFor { reloaded }
        // The count stays at 2 after the reload, showing that reloading replaces the list instead
        // of appending a second copy.
        assertEquals(2, rv.adapter!!.itemCount) // WELCOME50, FISH10; not the expired or hidden ones

        // Applying with the code field empty only shows a toast and keeps the screen open.
        list.get().findViewById<View>(R.id.tv_applyCoupon).performClick()
        assertEquals("Please enter coupon code.", ShadowToast.getTextOfLatestToast())
        assertFalse(list.get().isFinishing)
        // Row 1 holds FISH10; tapping its apply finishes with RESULT_OK and the code in the
        // "coupon_code" extra.
        rv.row(1).findViewById<View>(R.id.tv_applyCoupon).performClick()
        val result = shadowOf(list.get())
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals("FISH10", result.resultIntent.getStringExtra("coupon_code"))
        // Feeds that result into the cart, which then applies the returned code itself.
        shadowOf(cart).receiveResult(request, result.resultCode, result.resultIntent)
        waitFor { cart.text(R.id.tv_couponApplied) == "Coupon applied: FISH10" }

        val typed = launch(CouponListActivity::class.java)
        // A lower-case code typed into the list screen is returned in upper case.
        typed.findViewById<EditText>(R.id.et_coupon).setText("welcome50")
        typed.findViewById<View>(R.id.tv_applyCoupon).performClick()
        assertEquals("WELCOME50", shadowOf(typed).resultIntent.getStringExtra("coupon_code"))
    }

    @Test
    fun savedNoteWithoutBracketedQuantityIsShownOnTheCartRow() {
        login()
        // Adds the item directly through the API with the note "Cut into steaks" and no bracketed
        // quantity; the cart row must show that note as it stands.
        api.addToCart("t", authToken, 1, AddToCartModel(AdditionalData("Cut into steaks", "600001"), "WHOLE", 1, 500, 1001)).execute()
        val cart = launch(CartListActivity::class.java)
        waitFor { cart.cartItemList.size == 1 }
        assertEquals("Cut into steaks", cart.findViewById<RecyclerView>(R.id.rv_cartItems).row(0).findViewById<TextView>(R.id.tv_desc).text.toString())
    }
}
