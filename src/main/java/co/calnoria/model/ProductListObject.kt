/*
 * Carries one page of Data items together with page and total counts.
 */
package co.calnoria.model

import java.io.Serializable

data class ProductListObject(
    val currentPage: Int,
    val data: List<Data>,
    val totalItems: Int,
    val totalPages: Int
) : Serializable
