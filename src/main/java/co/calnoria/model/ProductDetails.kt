/*
 * Immutable value holder for a product's details, nesting ProductX and ProductVariantType objects;
 * nothing here computes or validates.
 */
package co.calnoria.model

/**
 * Every property except productVariantTypeId and product_variant_type is nullable, so readers must
 * handle missing values.
 */
data class ProductDetails(
        val createdAt: String?,
        val description: String?,
        val id: Int?,
        val image: String?,
        val thumb_image: String?,
        val is_default: Boolean?,
        val is_packet: Boolean?,
        val item_weight: Int?,
        val mrp: Double?,
        val name: String?,
        val product: ProductX?,
        val productId: Int?,
        val productVariantTypeId: Int,
        val product_variant_type: ProductVariantType,
        val quantity: Int?,
        val selling_price: Double?,
        val status: String?,
        val updatedAt: String?,
        val weight_unit: String?
)
