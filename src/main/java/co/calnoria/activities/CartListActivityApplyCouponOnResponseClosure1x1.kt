package co.calnoria.activities

import co.calnoria.utils.OTPLoginDialog

class CartListActivityApplyCouponOnResponseClosure1x1(private val activity: CartListActivity) : OTPLoginDialog.LoginSuccess {

    override fun onLoginComplete() {
        activity.finish()
    }

}
