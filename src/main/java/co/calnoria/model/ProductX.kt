/*
 * Holds a product's minimum order quantity and weight, vendor id and product type.
 */
package co.calnoria.model

data class ProductX(
    val description: String,
    val image: String,
    val minimum_quantity: Int,
    val minimum_weight: Int,
    val name: String,
    val vendorId: Int,
    val product_type: ProductType
)
