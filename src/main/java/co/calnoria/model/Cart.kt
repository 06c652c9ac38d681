/*
 * Holds one cart's charges, discounts and totals as Double, plus an out-of-stock flag, all
 * required.
 */
package co.calnoria.model

data class Cart(
    val createdAt: String,
    val customerId: Int,
    val delivery_charge: Double,
    val discount: Double,
    val promo_discount: Double,
    val final_total: Double,
    val id: Int,
    val included_tax_total: Double,
    val out_of_stock: Boolean,
    val updatedAt: String
)
