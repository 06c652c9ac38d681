/*
 * Holds one record's descriptive and category fields; all seven are nullable, so readers must
 * null-check each.
 */
package co.calnoria.model

data class FishListModel (
    val description: String?,
    val id: Int?,
    val is_cleaned: Boolean?,
    val is_whole: Boolean?,
    val productCategorieId: Int?,
    val scientific_name: String?,
    val type: String?
)
