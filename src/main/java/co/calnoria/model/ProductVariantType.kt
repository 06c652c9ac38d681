/*
 * Names a variant type of a product type; both image fields may be null.
 */
package co.calnoria.model

import java.io.Serializable

data class ProductVariantType(
    val id: Int,
    val image: java.util.ArrayList<String>?,
    val thumb_image: String?,
    val productTypeId: Int,
    val variant_type: String
) : Serializable
