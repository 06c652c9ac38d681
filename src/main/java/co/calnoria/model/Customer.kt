/*
 * Holds a customer's name and linked User, either of which may be null.
 */
package co.calnoria.model

data class Customer(
    val User: User?,
    val name: String?
)
