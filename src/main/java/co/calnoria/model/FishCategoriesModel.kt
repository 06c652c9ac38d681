/*
 * Immutable category record holding a name, an integer id and an image string that may be null.
 */
package co.calnoria.model

data class FishCategoriesModel(
    val category: String,
    val id: Int,
    val image: String?,
)
