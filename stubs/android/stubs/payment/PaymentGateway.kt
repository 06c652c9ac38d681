// Stand-in for the payment gateway's checkout SDK (a billing service whose maker cannot be identified
// from the sources and which cannot run here). It opens no checkout and takes no money: it answers
// "not paid" (cancelled, no payment id) unless test code has set [PaymentGateway.paid].
package stubs.payment

import android.app.Activity
import android.os.Handler
import android.os.Looper

object PaymentGateway {

    /** Set only by tests: true makes the next checkouts answer paid, with a payment id. */
    @Volatile
    var paid = false

    /**
     * Opens the checkout for [orderCheckoutNumber] and [amount] with the merchant's [apiKey]. The
     * answer comes on the main thread: the payment id when paid, null when the customer did not pay.
     */
    @Suppress("UNUSED_PARAMETER")
    fun checkout(
        activity: Activity,
        apiKey: String,
        orderCheckoutNumber: String,
        amount: String?,
        callback: (paymentId: String?) -> Unit
    ) {
        val paymentId = if (paid) "pay_" + orderCheckoutNumber + "_" + System.currentTimeMillis() else null
        Handler(Looper.getMainLooper()).post { if (!activity.isFinishing) callback(paymentId) }
    }
}
