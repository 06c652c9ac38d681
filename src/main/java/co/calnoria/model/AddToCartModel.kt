package co.calnoria.model

/**
 * Describes adding one variant to the cart with a quantity, weight and process type; only
 * additional_data has a default.
 */
data class AddToCartModel(
    val additional_data : AdditionalData? = null,
    val process_type : String,
    val quantity : Int,
    val weight : Int,
    val variant_id : Int,
)
