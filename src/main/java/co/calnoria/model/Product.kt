/*
 * Holds one product variant's listing data (prices, weights, images, flags, status) together with
 * its cart item, parent product and variant type.
 */
package co.calnoria.model

/**
 * Omitted not_returnable and is_filterable default to false and true; the var fields can change
 * after construction, which alters equals and hashCode.
 */
data class Product(
        val cart_item: CartItem,
        val createdAt: String,
        val description: String,
        val id: Int,
        var image: String,
        var thumb_image: String,
        val is_default: Boolean,
        var not_returnable: Boolean = false,
        var is_filterable: Boolean = true,
        var is_packet: Boolean,
        val item_weight: Int,
        val mrp: Double,
        val name: String,
        val product: ProductX,
        val productId: Int,
        val productVariantTypeId: Int,
        val max_order_weight_per_day: Int,
        val product_variant_type: ProductVariantType,
        val quantity: Int,
        val selling_price: Double,
        val status: String,
        val updatedAt: String,
        val weight_unit: String
)
