/*
 * Vendor id with an optional name; Serializable, so it can be put in Intent extras.
 */
package co.calnoria.model

import java.io.Serializable

data class Vendor(
    val id: Int,
    val name: String?
) : Serializable
