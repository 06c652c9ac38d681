/*
 * Once OTP login completes, reloads the product list's cart items into its tv_cartCount view.
 */
package co.calnoria.activities

import android.widget.TextView
import co.calnoria.R
import co.calnoria.utils.OTPLoginDialog

class ProductListActivityCartLoginSuccess(private val activity: ProductListActivity) : OTPLoginDialog.LoginSuccess {
    override fun onLoginComplete() {
        activity.getCartItems(activity.findViewById<TextView>(R.id.tv_cartCount))
    }


}
