/*
 * Holds one review record; is_visible here is an Int rather than a Boolean.
 */
package co.calnoria.model

data class Review(
    val id: Int,
    val is_visible: Int,
    val rating: Int,
    val review: String,
    val customer_name: String

)
