/*
 * Search request with required page and size; query starts as an empty map and sort_by as null.
 */
package co.calnoria.model

data class SearchProductReqModel(
    var page: Int,
    var query: Map<String, Any?> = HashMap(),
    var sort_by: List<String>? = null,
    var size: Int
)
