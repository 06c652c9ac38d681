/*
 * Implements the OTP login callback with no action after login completes.
 */
package co.calnoria.activities

import co.calnoria.utils.OTPLoginDialog

class ProductDetailsActivityAddToCartLoginSuccess : OTPLoginDialog.LoginSuccess {
    override fun onLoginComplete() {
    }
}
