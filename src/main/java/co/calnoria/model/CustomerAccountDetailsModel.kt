/*
 * Pairs a non-null CustomerX with a non-null UserX in one value.
 */
package co.calnoria.model

data class CustomerAccountDetailsModel(
    val customer: CustomerX,
    val user: UserX
)
