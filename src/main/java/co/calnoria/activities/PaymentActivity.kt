/*
 * Runs online payment for a placed order and confirms the outcome with the server before moving
 * the user on. onCreate reads the order from the intent, shows the total and opens
 * PaymentGateway.checkout. The gateway's callback passes a payment id, possibly null, to
 * checkPaymentStatus, which posts it together with the order checkout number. A 401 reply opens
 * OTP login and repeats the same check afterwards. A PAID reply clears the shared cart and opens
 * the success screen. Every other outcome, including a network failure, goes through showUnpaid,
 * which reveals the My orders button.
 */
package co.calnoria.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import co.calnoria.R
import co.calnoria.model.PaymentStatusDetails
import co.calnoria.model.PlaceOrderResponseModel
import co.calnoria.retrofitapi.ApiClient
import co.calnoria.utils.OTPLoginDialog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import stubs.payment.PaymentGateway

import java.net.HttpURLConnection

/**
 * Pays an order online: extras "data" (PlaceOrderResponseModel: gateway keys and
 * order_checkout_number) and "cart_total". The gateway's answer is confirmed with the server
 * (checkPaymentStatus): paid goes to OrderSuccessActivity, unpaid leads to My orders.
 */
@Suppress("DEPRECATION")
class PaymentActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        findViewById<TextView>(R.id.text_page_title).text = "Payment"
        findViewById<ImageButton>(R.id.image_back_button).setOnClickListener { finish() }
        // This is wired before any check, so it works on every unpaid path. Tapping it also
        // finishes this screen, so Back does not return to the payment.
        findViewById<Button>(R.id.bt_myOrders).setOnClickListener {
            startActivity(Intent(this, MyOrderListActivity::class.java))
            finish()
        }

        val data = intent.getSerializableExtra("data") as PlaceOrderResponseModel?
        val cartTotal = intent.getStringExtra("cart_total")
        // Without the order there is no checkout number or gateway key, so the screen stops at the
        // unpaid message and never opens the gateway.
        if (data == null) {
            showUnpaid("The payment details of this order are missing.")
            return
        }
        // A numeric total such as "1250.5" goes through getFormattedNumber. A non-numeric one such
        // as "abc" is shown as it is, and a missing one leaves only the "Order total: ₹" label.
        findViewById<TextView>(R.id.tv_paymentAmount).text =
            "Order total: ₹" + (cartTotal?.toDoubleOrNull()?.let { getFormattedNumber(it) } ?: cartTotal ?: "")
        PaymentGateway.checkout(this, data.gateway.api_key, data.order_checkout_number, cartTotal) { paymentId ->
            checkPaymentStatus(data.order_checkout_number, paymentId)
        }
    }

    private fun checkPaymentStatus(orderCheckoutNumber: String, paymentId: String?) {
        val requestParam = HashMap<String, String>()
        requestParam["order_checkout_number"] = orderCheckoutNumber
        // payment_id is left out of the request when the gateway returned none.
        if (paymentId != null) requestParam["payment_id"] = paymentId
        showProgressDialog()
        ApiClient.getApiInterface()?.checkPaymentStatus(
            "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9",
            getCustomerDetails()?.token,
            requestParam
        )?.enqueue(object : Callback<PaymentStatusDetails> {
            override fun onResponse(call: Call<PaymentStatusDetails>, response: Response<PaymentStatusDetails>) {
                dismissProgressDialog()
                if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    OTPLoginDialog(this@PaymentActivity, object : OTPLoginDialog.LoginSuccess {
                        override fun onLoginComplete() {
                            checkPaymentStatus(orderCheckoutNumber, paymentId)
                        }
                    }).show()
                    return
                }
                // The status is compared ignoring case, so "paid" also counts. A successful reply
                // with any other status, or with no body, is treated as unpaid.
                if (response.isSuccessful && response.body()?.payment_status.equals("PAID", true)) {
                    BaseActivity.baseCartDetails?.products?.clear()
                    startActivity(Intent(this@PaymentActivity, OrderSuccessActivity::class.java))
                    finish()
                } else {
                    showUnpaid(response.body()?.message)
                }
            }

            override fun onFailure(call: Call<PaymentStatusDetails>, t: Throwable) {
                dismissProgressDialog()
                t.printStackTrace()
                showUnpaid("We could not confirm your payment.")
            }
        })
    }

    private fun showUnpaid(reason: String?) {
        findViewById<ProgressBar>(R.id.progress_payment).visibility = View.GONE
        findViewById<TextView>(R.id.tv_paymentStatus).text =
            (if (reason.isNullOrBlank()) "Payment not completed" else reason.trimEnd('.')) +
                ".\nYou can find this order in My orders."
        findViewById<Button>(R.id.bt_myOrders).visibility = View.VISIBLE
    }
}
