/*
 * Holds one coupon's fields, including its discount type and value, usage limits, start and end
 * dates, and its zip-code entries.
 */
package co.calnoria.model

data class CouponData(
    val coupon_code: String,
    val coupon_discount_type: String,
    val coupon_discount_value: Int,
    val coupon_zipcodes: List<CouponZipcode>,
    val description: String,
    val notes: String,
    val end_date: String,
    val hide_from_user: Boolean,
    val id: Int,
    val max_usage: Int,
    val single_usage: Boolean,
    val start_date: String
)
