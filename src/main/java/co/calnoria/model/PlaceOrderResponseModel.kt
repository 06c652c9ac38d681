/*
 * Combines a Gateway with a checkout number; because Gateway also implements Serializable, Java
 * serialization of the whole object can succeed.
 */
package co.calnoria.model

import java.io.Serializable

data class PlaceOrderResponseModel (val gateway: Gateway,  val order_checkout_number: String) : Serializable
