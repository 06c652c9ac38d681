/*
 * Banner record whose fields may all be null.
 */
package co.calnoria.model

import java.util.ArrayList

data class DashBoardDetails(
	val banner_data: BannerData?,
	val banner_type: String?,
	val banner_zipcodes: ArrayList<Int>?,
	val id: Int?,
	val image: String?
) {
    /**
     * Computed on each read; null when banner_data is null.
     */
    val banner_order: Int? get() = banner_data?.banner_pos
}
