/*
 * Tests the customer's order list screen against the test server. Each test places real orders
 * through the cart helpers and moves their states on the server, then opens MyOrderListActivity
 * and checks the rows, the dialogs and what the server recorded. The usual order of calls is
 * orders (log in and place), then optional server state changes, then openOrders, then work on
 * rows through rv.row. State changed before openOrders shows up in the list. State changed after
 * it tests how the screen handles a list that is out of date.
 */
package co.calnoria

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.calnoria.activities.MyOrderListActivity
import co.calnoria.activities.PaymentActivity
import co.calnoria.adapters.OrderSingleItemAdapter
import co.calnoria.model.AddToCartModel
import co.calnoria.model.AdditionalData
import co.calnoria.model.DataX
import co.calnoria.model.PlaceOrderResponseModel
import co.calnoria.utils.AddRatingAndReviewFragment
import co.calnoria.utils.OTPLoginDialog
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

class OrdersTest : ShopTest() {
    /** Logs in and places [n] orders as the cart does; returns their ids, oldest first. */
    private fun orders(n: Int, mode: String = "COD"): List<Int> {
        login()
        val address = addAddress()
        // Each round adds product 1001 and places one order, so every order holds a single item
        // and the cart is empty again before the next round.
        repeat(n) { addToCart(1001); placeOrder(address, mode) }
        // Reads up to 100 orders from page 0 and reverses them, so ids[0] is the first order
        // placed. This matches the doc comment only if the server lists newest first, which the
        // row checks below also assume.
        return api.getOrders("t", authToken, 0, 100).execute().body()!!.data!!.map { it.id!! }.reversed()
    }

    private fun openOrders(): Pair<MyOrderListActivity, RecyclerView> {
        val list = launch(MyOrderListActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.rv_orders)
        // The list fills after launch. Without this wait, a later rv.row(0) could find no row to
        // bind.
        waitFor { rv.adapter!!.itemCount > 0 }
        return list to rv
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Confirms the most recently shown AlertDialog, so the caller must have just opened a
     * confirmation dialog. Any other dialog type fails the cast.
     */
    private fun yes() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun myOrdersPagePastTheFirstPageWithStateColoursAndPlacedOnDate() {
        // 19 orders, and with the GATEWAY order below there are 20. Rows run newest first: row 0
        // is the DRAFT order, row 1 is ids[18], row 2 is ids[17] and row 3 is ids[16].
        val ids = orders(19) // one more than a page
        server.setOrderState(ids[17], "COMPLETED")
        server.setOrderState(ids[16], "REJECTED_BY_SELLER")
        addToCart(1001)
        placeOrder(addAddress(), "GATEWAY") // unpaid: DRAFT
        val (list, rv) = openOrders()
        // 20 orders exist, but only the first page of 18 is loaded so far.
        assertEquals(18, rv.adapter!!.itemCount)
        fun colour(row: Int) = (rv.row(row).findViewById<CardView>(R.id.card_vew)).cardBackgroundColor.defaultColor
        fun res(c: Int) = ContextCompat.getColor(list, c)
        assertEquals(res(R.color.order_status_orange), colour(0))
        assertEquals(res(R.color.order_status_blue), colour(1))
        assertEquals(res(R.color.order_status_green), colour(2))
        assertEquals(res(R.color.order_status_red), colour(3))
        // The server state REJECTED_BY_SELLER is shown to the customer under a different label.
        assertEquals("CANCELLED BY SELLER", rv.row(3).text(R.id.tv_orderState))
        // Every order was placed during this test, so the placed-on date is today's UTC date, for
        // example 05-03-2024 in dd-MM-yyyy form.
        assertEquals(LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), rv.row(0).text(R.id.tv_placedOn))

        rv.row(17) // the last row of page 1 asks for page 2
        // The second page holds the remaining 2 orders, giving 18 + 2 = 20 rows.
        waitFor { rv.adapter!!.itemCount == 20 }
    }

    @Test
    fun cancelAfterConfirmationAndRefusedOnceTheOrderIsOnItsWay() {
        val (older, newer) = orders(2)
        val (_, rv) = openOrders()
        // Row 0 is the newer order because the list runs newest first.
        rv.row(0).findViewById<View>(R.id.ln_cancelOrder).performClick()
        assertEquals("Confirm cancel?", dialogText())
        yes()
        waitFor { rv.row(0).text(R.id.tv_orderState) == "CANCELLED" }
        // Once cancelled, the row no longer offers cancelling.
        assertEquals(View.GONE, rv.row(0).findViewById<View>(R.id.ln_cancelOrder).visibility)
        assertEquals("REJECTED_BY_CUSTOMER", server.orderState(newer))

        server.setOrderState(older, "OUT_FOR_DELIVERY") // moved on after the list was loaded
        // Row 1 still shows the cancel button from the earlier load. The server refuses the
        // request, and the screen reports the state the server now holds.
        rv.row(1).findViewById<View>(R.id.ln_cancelOrder).performClick()
        yes()
        waitFor { dialogText() == "This order can no longer be cancelled (OUT_FOR_DELIVERY)" }
        assertEquals("OUT_FOR_DELIVERY", server.orderState(older))
    }

    @Test
    fun payNowOnAcceptedPayOnDeliveryOrderConvertsItAndOpensPayment() {
        // POD stands for pay on delivery. Once the order is ACCEPTED, the row offers paying now,
        // and the confirmation turns the order into a gateway payment.
        val id = orders(1, "POD").single()
        server.setOrderState(id, "ACCEPTED")
        val (list, rv) = openOrders()
        rv.row(0).findViewById<View>(R.id.ln_makePayment).performClick()
        yes()
        val started = waitForValue { nextStarted(list) }
        assertEquals(PaymentActivity::class.java.name, started.component!!.className)
        val data = started.getSerializableExtra("data") as PlaceOrderResponseModel
        assertTrue(data.gateway.api_key.startsWith("stub_key_"))
        // The total is 475 for the item plus 40 for delivery, the same figure that PaymentTest
        // checks for a cart order.
        assertEquals("515.0", started.getStringExtra("cart_total"))
    }

    @Test
    fun ratingAnItemOfACompletedOrderShowsTheRatingOnIt() {
        val id = orders(1).single()
        server.setOrderState(id, "COMPLETED")
        val (list, rv) = openOrders()
        // Each order row holds its own nested list of items, and the rate link is on an item row.
        val items = rv.row(0).findViewById<RecyclerView>(R.id.rv_orderItems)
        items.row(0).findViewById<View>(R.id.tv_rateThisItem).performClick()
        // The rating form is a fragment added to the list activity. The wait returns its view once
        // the fragment exists and has been created.
        val form = waitForValue { list.supportFragmentManager.fragments.filterIsInstance<AddRatingAndReviewFragment>().firstOrNull()?.view }
        form.findViewById<RatingBar>(R.id.rb_reviewRating).rating = 4f
        form.findViewById<EditText>(R.id.et_reviewText).setText("Fresh and well cut")
        form.findViewById<View>(R.id.bt_submitReview).performClick()
        // The nested item row shows the submitted rating once the review is saved.
        waitFor { items.row(0).findViewById<RatingBar>(R.id.product_rating).rating == 4f }
    }

    @Test
    fun deliveryPersonWithoutANameIsNotShown() {
        orders(1)
        val (list, rv) = openOrders()
        // Round-trips the loaded order through JSON to add a delivery_boy that has an id and a
        // mobile but no name, which the list's own data never contains. The row is then rebound
        // from the edited copy.
        val order = Gson().toJsonTree(list.orderList[0]).asJsonObject
        order.add("delivery_boy", Gson().toJsonTree(mapOf("id" to 1, "User" to mapOf("mobile" to "9000000001"))))
        list.orderList[0] = Gson().fromJson(order, DataX::class.java)
        rv.adapter!!.notifyItemChanged(0)
        assertEquals(View.GONE, rv.row(0).findViewById<View>(R.id.ln_deliveryBoy).visibility)
    }

    @Test
    fun itemRowReusedForAnItemWithoutNoteDropsThePreviousNote() {
        login()
        // Adds product 1001 straight through the api with a customer note. The second item, 1003,
        // goes in through the normal helper and has no note.
        api.addToCart("t", authToken, 1, AddToCartModel(AdditionalData("Cut into steaks", "600001", "Large pieces"), "WHOLE", 1, 500, 1001)).execute()
        addToCart(1003)
        placeOrder(addAddress())
        val items = openOrders().second.row(0).findViewById<RecyclerView>(R.id.rv_orderItems)
        val adapter = items.adapter as OrderSingleItemAdapter
        // The order has exactly two items, so 1 - noted below is the index of the item without a
        // note.
        val noted = adapter.orderItems!!.indexOfFirst { it.additional_data?.customer_note == "Cut into steaks" }
        // A single holder is bound twice, like a recycled row, so leftovers from the first bind
        // would remain visible.
        val holder = adapter.onCreateViewHolder(items, 0)
        adapter.onBindViewHolder(holder, noted)
        assertEquals("Cut into steaks", holder.itemView.text(R.id.tv_additionalData))
        adapter.onBindViewHolder(holder, 1 - noted)
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.tv_additionalData).visibility)
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.tv_customerPref).visibility)
    }

    @Test
    fun expiredSessionAsksToLogInAgain() {
        login()
        // Swaps the stored token for one the server rejects. The next request fails as
        // unauthorised, and the screen must offer the OTP login.
        prefs.putString("user_details_pref", prefs.getString("user_details_pref", "")!!.replace(authToken, "expired"))
        launch(MyOrderListActivity::class.java)
        waitFor { ShadowDialog.getLatestDialog() is OTPLoginDialog }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
