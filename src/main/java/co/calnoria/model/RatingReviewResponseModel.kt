/*
 * Carries RatingReviews data, a message, and created and updated flags.
 */
package co.calnoria.model

data class RatingReviewResponseModel(
    val created: Boolean,
    val `data`: RatingReviews,
    val message: String,
    val updated: Boolean
)
