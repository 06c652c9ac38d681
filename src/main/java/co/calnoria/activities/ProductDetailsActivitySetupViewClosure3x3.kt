package co.calnoria.activities

import co.calnoria.utils.OTPLoginDialog

class ProductDetailsActivitySetupViewClosure3x3(private val activity: ProductDetailsActivity) : OTPLoginDialog.LoginSuccess {

    override fun onLoginComplete() {
        activity.getCartItems()
    }
}
