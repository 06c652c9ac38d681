/*
 * Links one numeric zip code to a coupon through couponId.
 */
package co.calnoria.model

data class CouponZipcode(
    val couponId: Int,
    val id: Int,
    val zipcode: Int
)
