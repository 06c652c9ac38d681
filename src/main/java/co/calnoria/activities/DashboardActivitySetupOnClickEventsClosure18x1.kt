package co.calnoria.activities

import co.calnoria.R
import co.calnoria.utils.OTPLoginDialog

class DashboardActivitySetupOnClickEventsClosure18x1(private val activity: DashboardActivity) :
    OTPLoginDialog.LoginSuccess {
    override fun onLoginComplete() {
        activity.getCartItems(activity.findViewById(R.id.tv_cartCount))
    }
}
