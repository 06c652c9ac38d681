/*
 * Immutable customer record carrying both an id and a separate UserId field.
 */
package co.calnoria.model

data class CustomerX(
    val UserId: Int,
    val createdAt: String,
    val email: String,
    val id: Int,
    val name: String,
    val updatedAt: String
)
