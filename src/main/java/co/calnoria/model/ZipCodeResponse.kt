/*
 * A zip code with its minimum order value, both nullable.
 */
package co.calnoria.model

data class ZipCodeResponse(
    val minimum_order_value: Int?,
    val zipcode: Int?
)
