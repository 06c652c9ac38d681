/*
 * Server answer to a payment check; PaymentActivity treats payment_status "PAID", in any case, as
 * paid.
 */
package co.calnoria.model

data class PaymentStatusDetails(
    val order_checkout_number: String?,
    val payment_status: String?,
    val message: String?
)
