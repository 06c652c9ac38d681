/*
 * Pairs a Ratings value with a list of Review entries.
 */
package co.calnoria.model

data class RatingReviewDetailsModel(
    val ratings: Ratings,
    val reviews: List<Review>
)
