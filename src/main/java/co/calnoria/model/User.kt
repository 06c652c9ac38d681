/*
 * User identity with id, mobile and name, each of which may be absent.
 */
package co.calnoria.model

data class User(
    val id: Int?,
    val mobile: String?,
    val name: String?
)
