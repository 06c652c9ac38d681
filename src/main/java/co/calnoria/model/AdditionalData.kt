/*
 * Groups three optional text fields, each null unless supplied.
 */
package co.calnoria.model

data class AdditionalData(
    val customer_note: String? = null,
    val zip_code: String? = null,
    val customer_preference_text: String? = null
)
