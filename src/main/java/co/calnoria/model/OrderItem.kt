/*
 * Describes one line of an order: quantity, weight, two totals, nested details and timestamps, all
 * nullable except rating_review.
 */
package co.calnoria.model

data class OrderItem (
    val id: Int?,
    val sub_order_reference_no: String?,
    val status: String?,
    val item_process_type: String?,
    val item_quantity: Int?,
    val item_weight: Int?,
    val item_included_tax_total: Double?,
    val item_final_total: Double?,
    val additional_data: AdditionalData?,
    val product_details: ProductDetails?,
    val createdAt: String?,
    val orderId: Int?,
    var rating_review: RatingReviews,
    val productTypeId: Int?,
    val updatedAt: String?
)
