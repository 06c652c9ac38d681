/*
 * Links a user id to a role id; both are required.
 */
package co.calnoria.model

data class UserRole(
    val roleId: Int,
    val userId: Int
)
