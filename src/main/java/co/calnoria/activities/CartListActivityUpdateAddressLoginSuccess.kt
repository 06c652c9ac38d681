/*
 * Takes no action after login; the address update is not retried.
 */
package co.calnoria.activities

import co.calnoria.utils.OTPLoginDialog

class CartListActivityUpdateAddressLoginSuccess : OTPLoginDialog.LoginSuccess {

    override fun onLoginComplete() {

    }

}
