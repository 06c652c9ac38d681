/*
 * Serializable value object for a product type; only image, thumb_image and avg_rating may be
 * null.
 */
package co.calnoria.model

import java.io.Serializable

data class ProductType(
        val description: String,
        val id: Int,
        val image: ArrayList<String>?,
        val thumb_image: String?,
        val is_cleaned: Boolean,
        val is_whole: Boolean,
        val productCategorieId: Int,
        val avg_rating: Double?,
        val scientific_name: String,
        val type: String,
) : Serializable
