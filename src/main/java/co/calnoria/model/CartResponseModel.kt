/*
 * Groups one cart, its coupon and its product list into a single value.
 */
package co.calnoria.model

data class CartResponseModel(
    val cart: Cart,
    val cart_coupon: CartCoupon,
    val products: ArrayList<Product>
)
