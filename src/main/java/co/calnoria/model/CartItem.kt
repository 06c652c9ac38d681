/*
 * Immutable value for one cart line, holding quantity, weight, totals, stock flag and the product
 * variant id.
 */
package co.calnoria.model

data class CartItem(
    val additional_data: AdditionalData,
    val cartId: Int,
    val createdAt: String,
    val final_total: Double,
    val id: Int,
    val included_tax_total: Double,
    val item_process_type: String,
    val item_quantity: Int,
    val item_weight: Int,
    val out_of_stock: Boolean,
    val productVariantId: Int,
    val updatedAt: String
)
