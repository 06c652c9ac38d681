/*
 * Immutable value for a coupon on a cart: code, discount kind and amount, date window, usage
 * limits and zipcodes.
 */
package co.calnoria.model

/**
 * Dates stay plain strings; nothing here parses or checks them.
 */
data class CartCoupon(
    val coupon_code: String,
    val coupon_discount_type: String,
    val coupon_discount_value: Int,
    val coupon_zipcodes: List<CouponZipcode>,
    val createdAt: String,
    val description: String,
    val end_date: String,
    val hide_from_user: Boolean,
    val id: Int,
    val is_active: Boolean,
    val max_usage: Int,
    val single_usage: Boolean,
    val start_date: String,
    val updatedAt: String
)
