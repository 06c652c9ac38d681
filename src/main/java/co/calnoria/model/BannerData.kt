/*
 * Links a banner to product ids and a name; banner_pos defaults to 0 yet accepts null.
 */
package co.calnoria.model

import java.util.ArrayList

data class BannerData(
    val product_ids: ArrayList<Int>?,
    val product_name: String?,
    val banner_pos: Int? = 0
)
