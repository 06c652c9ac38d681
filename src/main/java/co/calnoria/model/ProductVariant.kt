/*
 * Holds one product variant's prices, weights, stock, images and status, with its variant type
 * nested.
 */
package co.calnoria.model

import java.io.Serializable

/**
 * Only the four Boolean flags are mutable after construction; Java serialization works because the
 * nested ProductVariantType is Serializable too.
 */
data class ProductVariant(
    val createdAt: String,
    val description: String,
    val id: Int,
    val image: String?,
    val thumb_image: String?,
    var is_default: Boolean,
    var not_returnable: Boolean,
    var is_filterable: Boolean,
    var is_packet: Boolean,
    val item_weight: Int,
    val mrp: Int,
    val name: String,
    val productId: Int,
    val max_order_weight_per_day: Int,
    val productVariantTypeId: Int,
    val product_variant_type: ProductVariantType,
    val quantity: Int,
    val selling_price: Int,
    val status: String,
    val updatedAt: String,
    val weight_unit: String,
) : Serializable
