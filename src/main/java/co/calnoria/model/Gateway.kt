/*
 * Pairs a key and a secret string, both non-null, and is Serializable so it can be stored inside a
 * serialized PlaceOrderResponseModel.
 */
package co.calnoria.model

import java.io.Serializable

data class Gateway (
   val api_key: String,
   val api_secret: String
): Serializable
