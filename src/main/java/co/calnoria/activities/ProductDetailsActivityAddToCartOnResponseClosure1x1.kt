package co.calnoria.activities

import co.calnoria.utils.OTPLoginDialog

class ProductDetailsActivityAddToCartOnResponseClosure1x1 : OTPLoginDialog.LoginSuccess {
    override fun onLoginComplete() {
    }
}
