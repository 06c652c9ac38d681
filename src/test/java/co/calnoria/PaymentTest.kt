/*
 * Tests paying for a cart order through the payment gateway and the screens that follow the
 * payment. payFromCart drives the cart screen to place a GATEWAY order and returns the
 * PaymentActivity intent it starts. Each test launches that activity itself, so the outcome
 * follows the static PaymentGateway.paid switch in force at that moment. The switch is shared
 * between tests, so it is set before launch and reset after every test. The last test opens the
 * order-success screen after a COD order placed through the api.
 */
package co.calnoria

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import co.calnoria.activities.CartListActivity
import co.calnoria.activities.MyOrderListActivity
import co.calnoria.activities.OrderSuccessActivity
import co.calnoria.activities.PaymentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import stubs.payment.PaymentGateway

class PaymentTest : ShopTest() {
    /**
     * Resets the static switch so the next test starts from an unpaid gateway, whatever this test
     * set.
     */
    @After
    fun unpaid() { PaymentGateway.paid = false }

    /** A GATEWAY order placed from the cart; returns the PaymentActivity intent it starts. */
    private fun payFromCart(): Intent {
        login()
        addToCart(1001)
        addAddress()
        val cart = launch(CartListActivity::class.java)
        val methods = cart.findViewById<RadioGroup>(R.id.rg_paymentMethods)
        // The cart loads its payment methods, a default delivery slot and the saved address after
        // launch. The order is placed only once all three are present.
        waitFor {
            methods.findViewWithTag<RadioButton>("GATEWAY") != null && cart.findViewById<RadioGroup>(R.id.rg_deliverySlot).checkedRadioButtonId != -1 &&
                cart.findViewById<TextView>(R.id.tv_deliveryAddress).text.startsWith("Asha")
        }
        methods.findViewWithTag<RadioButton>("GATEWAY").performClick()
        cart.findViewById<View>(R.id.bt_placeOrder).performClick()
        val started = waitForValue { nextStarted(cart) }
        assertEquals(PaymentActivity::class.java.name, started.component!!.className)
        assertEquals("515.0", started.getStringExtra("cart_total")) // 475 + 40 delivery
        return started
    }

    /**
     * Each test logs in afresh and places one order, so single() finds it. Any other count throws.
     */
    private fun orderId() = api.getOrders("t", authToken, 0, 10).execute().body()!!.data!!.single().id!!

    @Test
    fun gatewayOrderUnpaidIsCheckedWithServerAndShown() {
        val intent = payFromCart()
        lateinit var pay: PaymentActivity
        // Records the server log while the payment screen starts, so the status check it sends can
        // be asserted on.
        val log = serverLogDuring {
            pay = launch(PaymentActivity::class.java, intent)
            waitFor { pay.findViewById<View>(R.id.bt_myOrders).visibility == View.VISIBLE }
        }
        // When the gateway did not report payment, the screen still asks the server for the
        // payment status before showing the result.
        assertTrue(log.contains("PUT /api/customer/payment/Status -> 200"))
        assertEquals("Order total: ₹515", pay.findViewById<TextView>(R.id.tv_paymentAmount).text.toString())
        assertEquals("Payment not completed.\nYou can find this order in My orders.",
            pay.findViewById<TextView>(R.id.tv_paymentStatus).text.toString())
        // An unpaid gateway order stays PENDING on the server, and the screen points the customer
        // to My orders.
        assertEquals("PENDING", server.orderState(orderId()))
        pay.findViewById<View>(R.id.bt_myOrders).performClick()
        assertEquals(MyOrderListActivity::class.java.name, nextStarted(pay)!!.component!!.className)
    }

    @Test
    fun gatewayOrderPaidEndsInOrderSuccess() {
        PaymentGateway.paid = true
        val pay = launch(PaymentActivity::class.java, payFromCart())
        // A paid gateway order finishes the payment screen and moves straight on.
        waitFor { pay.isFinishing }
        assertEquals(OrderSuccessActivity::class.java.name, nextStarted(pay)!!.component!!.className)
        // The server accepts the order once payment is confirmed.
        assertEquals("ACCEPTED", server.orderState(orderId()))
    }

    @Test
    fun orderSuccessAfterCodOrderConfirmsLogsAndOpensMyOrders() {
        login()
        addToCart(1001)
        placeOrder(addAddress())
        val done = launch(OrderSuccessActivity::class.java)
        // The thank-you text is the first child of the layout's root view group.
        val content = done.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertEquals("Thank you! Your order has been placed.", (content.getChildAt(0) as TextView).text.toString())
        // Opening the screen logs ORDER-PLACED as the latest entry under the AppEventsLogger tag.
        assertEquals("ORDER-PLACED", ShadowLog.getLogsForTag("AppEventsLogger").last().msg)
        done.findViewById<View>(R.id.tv_myOrders).performClick()
        assertEquals(MyOrderListActivity::class.java.name, nextStarted(done)!!.component!!.className)
    }
}
