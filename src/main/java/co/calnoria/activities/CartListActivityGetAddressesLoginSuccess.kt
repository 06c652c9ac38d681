/*
 * Finishes the cart screen after the login started by a 401 on the address list.
 */
package co.calnoria.activities

import co.calnoria.utils.OTPLoginDialog

class CartListActivityGetAddressesLoginSuccess(private val activity: CartListActivity) : OTPLoginDialog.LoginSuccess {

    override fun onLoginComplete() {
        activity.finish()
    }

}
