/*
 * Holds one customer review tied to an order; only customer_name, rating and review can be changed
 * after construction.
 */
package co.calnoria.model

data class RatingReviews(
    val createdAt: String,
    val customerId: Int,
    var customer_name: String,
    val orderItemId: String,
    val id: Int,
    val is_visible: Boolean,
    val orderId: Int,
    val productTypeId: Int,
    val productVariantTypeId: Any,
    var rating: Int,
    var review: String,
    val updatedAt: String

)
