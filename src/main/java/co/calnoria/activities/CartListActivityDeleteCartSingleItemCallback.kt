/*
 * Handles the answer to deleting one cart item, which carries the updated cart. A 401 opens a
 * login dialog whose completion does nothing. Otherwise the cart is written into the activity's
 * public fields and the shared BaseActivity.baseCartDetails, payment methods are reloaded, and
 * setupUI redraws the totals or the empty state. Error bodies are shown as their JSON "message",
 * and the progress dialog is dismissed on every path.
 */
package co.calnoria.activities

import android.app.ProgressDialog
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.calnoria.R
import co.calnoria.model.CartResponseModel
import co.calnoria.utils.OTPLoginDialog
import com.facebook.shimmer.ShimmerFrameLayout
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.HttpURLConnection

class CartListActivityDeleteCartSingleItemCallback(
    private val progressDialog: ProgressDialog,
    private val activity: CartListActivity
) : Callback<CartResponseModel> {

    override fun onResponse(
        call: Call<CartResponseModel>,
        response: Response<CartResponseModel>
    ) {
        progressDialog.dismiss()
        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // The completion is empty, so no request is repeated after logging in.
            OTPLoginDialog(activity, object : OTPLoginDialog.LoginSuccess {
                override fun onLoginComplete() {

                }

            }).show()
            return
        }
        // The list container is shown before the body is checked, so it is visible even on an
        // error answer.
        activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).visibility = View.VISIBLE
        if (response.isSuccessful && response.body() != null) {
            activity.cartDetails = response.body()
            BaseActivity.baseCartDetails = response.body()!!
            // Payment methods are requested even when the cart has just become empty.
            activity.getPaymentMethods()
            // Items remain: the same list the adapter holds is refilled in place, then the totals
            // are redrawn.
            if (response.body()!!.products.size > 0) {
                activity.cartItemList.clear()
                activity.cartItemList.addAll(response.body()!!.products)
                activity.cartListAdapter?.notifyDataSetChanged()
                activity.setupUI()
            } else {
                // Last item removed: the local list and the shared cart's products are emptied so
                // other screens see no items, and the empty-state views are set.
                activity.cartItemList.clear()
                BaseActivity.baseCartDetails?.products?.clear()
                activity.findViewById<TextView>(R.id.tv_errorMsg).visibility = View.VISIBLE
                activity.findViewById<TextView>(R.id.tv_yeySaved).visibility = View.GONE
                activity.findViewById<ShimmerFrameLayout>(R.id.ll_simmer).visibility = View.GONE
                activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).visibility =
                    View.GONE
                activity.findViewById<CardView>(R.id.card_placeOrder).visibility = View.GONE
                // setupUI finds the list empty and takes its own empty-state branch, setting the
                // same views again.
                activity.setupUI()
            }
        } else {
            try {
                // A missing or non-JSON error body throws and is only logged, with no dialog.
                val jObjError = JSONObject(response.errorBody()?.string())
                val msg = jObjError.optString("message", "")
                activity.showErrorDialog(msg)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onFailure(call: Call<CartResponseModel>, t: Throwable) {

        // Besides dismissing the dialog, failure stops the refresh spinner and shimmer and shows
        // the list again.
        activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false

        progressDialog.dismiss()

        activity.findViewById<ShimmerFrameLayout>(R.id.ll_simmer).visibility = View.GONE

        activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).visibility = View.VISIBLE

        t.printStackTrace()
    }
}
