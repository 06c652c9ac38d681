/*
 * User record with id, mobile, and creation and update timestamps, all non-null.
 */
package co.calnoria.model

data class UserX(
    val createdAt: String,
    val id: Int,
    val mobile: String,
    val updatedAt: String
)
