/*
 * When OTP login completes, calls the product details activity's no-argument getCartItems.
 */
package co.calnoria.activities

import co.calnoria.utils.OTPLoginDialog

class ProductDetailsActivityCartLoginSuccess(private val activity: ProductDetailsActivity) : OTPLoginDialog.LoginSuccess {

    override fun onLoginComplete() {
        activity.getCartItems()
    }
}
