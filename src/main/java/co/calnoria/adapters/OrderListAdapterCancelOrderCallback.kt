/*
 * Handles the server's reply to cancelling the order at list position pos, and always dismisses
 * the progress dialog first. A 401 reply opens the OTP login dialog. A successful reply with a
 * body hands pos and the returned order to the adapter's actionClickListener.onCancelClick. Any
 * other reply shows the error body's message in a dialog. The adapter's context must be an
 * Activity for the login dialog, and a BaseActivity for error dialogs.
 */
package co.calnoria.adapters

import android.app.Activity
import android.app.ProgressDialog

import co.calnoria.activities.BaseActivity
import co.calnoria.model.DataX
import co.calnoria.utils.OTPLoginDialog

import java.net.HttpURLConnection

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OrderListAdapterCancelOrderCallback(
    private val progressDialog: ProgressDialog,
    private val adapter: OrderListAdapter,
    private val pos: Int
) : Callback<DataX> {

    override fun onResponse(call: Call<DataX>, response: Response<DataX>) {
        progressDialog.dismiss()
        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // Session expired: ask the user to log in again
            OTPLoginDialog(adapter.context as Activity, object : OTPLoginDialog.LoginSuccess {
                override fun onLoginComplete() {

                }
            }).show()
        } else {
            val responseBody = response.body()
            if (response.isSuccessful && responseBody != null) {
                adapter.actionClickListener.onCancelClick(pos, responseBody)
            } else {
                try {
                    // An error body that is missing or is not JSON falls to the catch, which shows
                    // a generic retry message instead.
                    val error = JSONObject(response.errorBody()?.string()).optString("message", "")
                    val baseActivity = adapter.context as BaseActivity
                    baseActivity.showErrorDialog(error)
                } catch (_: Exception) {
                    (adapter.context as BaseActivity).showErrorDialog("Something went wrong, please try after few seconds.")
                }
            }
        }
    }

    /**
     * A network failure only logs; the user sees no message.
     */
    override fun onFailure(call: Call<DataX>, t: Throwable) {
        progressDialog.dismiss()
        t.printStackTrace()
    }
}
