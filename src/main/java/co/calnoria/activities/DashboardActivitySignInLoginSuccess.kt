/*
 * Refreshes the dashboard's cart items into the tv_cartCount view as soon as OTP login has
 * completed.
 */
package co.calnoria.activities

import co.calnoria.R
import co.calnoria.utils.OTPLoginDialog

class DashboardActivitySignInLoginSuccess(private val activity: DashboardActivity) :
    OTPLoginDialog.LoginSuccess {
    override fun onLoginComplete() {
        activity.getCartItems(activity.findViewById(R.id.tv_cartCount))
    }
}
