/*
 * Wraps a list of CouponData entries under one data field.
 */
package co.calnoria.model

data class CouponListModel(
    val data: List<CouponData>
)
