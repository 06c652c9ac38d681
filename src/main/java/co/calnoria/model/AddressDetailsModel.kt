/*
 * Holds one saved address with its owner, contact and location fields, all required and non-null.
 */
package co.calnoria.model

import java.io.Serializable

/**
 * Serializable lets instances pass through Java object serialization; lat and lon stay strings.
 */
data class AddressDetailsModel(
    val address1: String,
    val address2: String,
    val city: String,
    val contact_number: String,
    val createdAt: String,
    val customerId: Int,
    val id: Int,
    val is_default: Boolean,
    val name: String,
    val state: String,
    val landmark: String,
    val house_no: String,
    val updatedAt: String,
    val zipcode: String,
    val lat: String,
    val lon: String
) : Serializable
