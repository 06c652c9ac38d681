/*
 * Immutable value holding a User, a delivery area string and an integer id, with generated
 * equality and copy.
 */
package co.calnoria.model

data class DeliveryBoyX(
    val User: User,
    val delivery_area: String,
    val id: Int
)
