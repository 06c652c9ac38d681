/*
 * Holds one address with its contact details; every field is nullable, so readers must handle any
 * missing value.
 */
package co.calnoria.model

data class CustomerAddress(
    val address1: String?,
    val address2: String?,
    val city: String?,
    val contact_number: String?,
    val createdAt: String?,
    val customerId: Int?,
    val id: Int?,
    val is_default: Boolean?,
    val name: String?,
    val state: String?,
    val updatedAt: String?,
    val zipcode: Int?
)
