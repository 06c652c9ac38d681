/*
 * Holds a role's id and name with a nested UserRole; every field is required and read-only.
 */
package co.calnoria.model

data class Role(
    val id: Int,
    val role: String,
    val user_role: UserRole

)
