/*
 * Immutable customer record bundling account fields, assigned roles and a token, with generated
 * equality and copying.
 */
package co.calnoria.model

data class CustomerDetailsModel(
    val createdAt: String,
    val email: String,
    val id: Int,
    val mobile: String,
    val name: String,
    val password: String,
    val roles: List<Role>,
    val token: String,
    val updatedAt: String
)
