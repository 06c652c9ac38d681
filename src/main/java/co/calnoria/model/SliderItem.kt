/*
 * Pairs an id with a url; both are nullable, so either may be missing.
 */
package co.calnoria.model

data class SliderItem(
    val id: Int?,
    val url: String?
)
