package co.calnoria.activities

import co.calnoria.utils.OTPLoginDialog

/**
 * On successful login, finish this activity.
 * */
class CartListActivityGetCartItemsOnResponseClosure1x1(private val activity: CartListActivity) : OTPLoginDialog.LoginSuccess {

    override fun onLoginComplete() {
        activity.finish()
    }
}
