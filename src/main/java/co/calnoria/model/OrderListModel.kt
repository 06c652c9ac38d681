/*
 * Wraps one page of DataX entries with paging counters; currentPage is a String while the totals
 * are Int.
 */
package co.calnoria.model

import java.util.ArrayList

data class OrderListModel (
    val currentPage: String?,
    val data: ArrayList<DataX>?,
    val totalItems: Int?,
    val totalPages: Int?
)
