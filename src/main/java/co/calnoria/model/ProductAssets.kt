/*
 * One product asset with a position, whose URL and type may be null.
 */
package co.calnoria.model

import java.io.Serializable

data class ProductAssets(
        val id: Int,
        val position: Int,
        val productId: Int,
        val asset_url: String?,
        val asset_type: String?
) : Serializable
