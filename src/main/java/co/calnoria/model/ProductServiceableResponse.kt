/*
 * Wraps one nullable Int count, so callers must handle null.
 */
package co.calnoria.model

data class ProductServiceableResponse(
    val productsServicable: Int?
)
