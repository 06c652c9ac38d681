package co.calnoria.activities

import co.calnoria.utils.OTPLoginDialog

/**
 * On successful login, finish this activity.
 * */
class CartListActivityGetCartItemsLoginSuccess(private val activity: CartListActivity) : OTPLoginDialog.LoginSuccess {

    override fun onLoginComplete() {
        activity.finish()
    }
}
