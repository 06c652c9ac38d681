/*
 * Serializable record pairing a category name with its id and image.
 */
package co.calnoria.model

import java.io.Serializable

data class ProductCategorie(
        val category: String,
        val id: Int,
        val image: String
):Serializable
