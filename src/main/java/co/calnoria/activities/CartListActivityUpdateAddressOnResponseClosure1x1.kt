package co.calnoria.activities

import co.calnoria.utils.OTPLoginDialog

class CartListActivityUpdateAddressOnResponseClosure1x1 : OTPLoginDialog.LoginSuccess {

    override fun onLoginComplete() {

    }

}
