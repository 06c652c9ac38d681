/*
 * Handles the answer to placing an order. The request map is kept so the chosen payment mode can
 * decide what follows. Status checks run in order: a 401 opens a login dialog with an empty
 * completion, a 400 is examined for coupon problems, and only then are success and other errors
 * handled. A "GATEWAY" order opens PaymentActivity with the order response and the cart total, and
 * leaves the cart open. Any other mode empties the shared cart's products, opens
 * OrderSuccessActivity and finishes the cart.
 */
package co.calnoria.activities

import android.app.ProgressDialog
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import co.calnoria.model.PlaceOrderResponseModel
import co.calnoria.utils.OTPLoginDialog
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.HttpURLConnection
import java.util.Locale

class CartListActivityPlaceOrderCallback(
    private val progressDialog: ProgressDialog,
    private val activity: CartListActivity,
    private val requestParam: HashMap<Any, Any>
) : Callback<PlaceOrderResponseModel> {

    override fun onResponse(
        call: Call<PlaceOrderResponseModel>,
        response: Response<PlaceOrderResponseModel>
    ) {
        progressDialog.dismiss()
        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            val loginSuccess: OTPLoginDialog.LoginSuccess =
                object : OTPLoginDialog.LoginSuccess {
                    override fun onLoginComplete() {
                    }
                }

            OTPLoginDialog(activity, loginSuccess).show()

            return
        }

        if (response.code() == HttpURLConnection.HTTP_BAD_REQUEST) {

            // An unreadable error body becomes an empty object, so msg is empty and the generic
            // error is shown.
            val jObjError = try { JSONObject(response.errorBody()?.string()) } catch (e: Exception) { JSONObject() }
            val msg = jObjError.optString("message", "")

            // These are case-insensitive substring tests. "Coupon expired" and "expiry date
            // passed" both match here, and this branch wins when a message also contains
            // "invalid".
            if (msg.lowercase(Locale.getDefault()).contains("expir")) {
                val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
                builder.setMessage("This coupon has expired. Please remove it and check for any new available coupons.")
                // removeCartCoupon reloads the cart when removal succeeds, so the totals drop the
                // coupon.
                builder.setPositiveButton("Remove Coupon") { dialog, which ->
                    activity.removeCartCoupon()
                }
                val dialog: AlertDialog = builder.create()
                dialog.setCancelable(true)
                dialog.show()
            } else if (msg.lowercase(Locale.getDefault()).contains("invalid")) {
                val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
                builder.setMessage("This seems like an invalid coupon code. Please remove it and check for any new available coupons.")
                builder.setPositiveButton("Remove Coupon") { dialog, which ->
                    activity.removeCartCoupon()
                }
                val dialog: AlertDialog = builder.create()
                dialog.setCancelable(true)
                dialog.show()
            } else {
                activity.showErrorDialog("Something went wrong, please try after few seconds.")
            }
            return
        }

        if (response.isSuccessful && response.body() != null) {

            // placeOrder always puts payment_mode, so the lookup finds a value. The comparison
            // with "GATEWAY" is exact and case-sensitive.
            if (requestParam["payment_mode"]?.equals("GATEWAY")!!) {
                val intent = Intent(activity, PaymentActivity::class.java)
                intent.putExtra("data", response.body())
                // The total is sent as text, e.g. a final_total of 499.0 becomes "499.0".
                intent.putExtra("cart_total", "" + activity.cartDetails?.cart?.final_total)
                activity.startActivity(intent)
            } else {
                // The shared product list is cleared in place before leaving, so other screens
                // read the cart as empty.
                BaseActivity.baseCartDetails?.products!!.clear()
                val intent = Intent(activity, OrderSuccessActivity::class.java)
                activity.startActivity(intent)
                activity.finish()
            }

        } else {
            try {
                val jObjError = JSONObject(response.errorBody()?.string())
                val msg = jObjError.optString("message", "")
                activity.showErrorDialog(msg)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onFailure(call: Call<PlaceOrderResponseModel>, t: Throwable) {
        progressDialog.dismiss()
        t.printStackTrace()
    }
}
