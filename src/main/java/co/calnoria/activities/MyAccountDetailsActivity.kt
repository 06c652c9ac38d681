/*
 * Shows the signed-in customer's account screen, hiding the detail panel behind a shimmer
 * placeholder until the API returns the customer's name and email for two editable fields.
 * Pressing the keyboard's Go action in either field sends only that field to the update endpoint
 * and writes back whatever the server returns. Rows open the order, address and cart screens, and
 * log out clears stored data before restarting at the postal-code screen. Both network calls pass
 * the token from getCustomerDetails(), read fresh on each call.
 */
package co.calnoria.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import co.calnoria.R
import co.calnoria.model.CustomerAccountDetailsModel
import co.calnoria.retrofitapi.ApiClient
import co.calnoria.retrofitapi.ApiInterface
import kotlinx.android.synthetic.main.activity_my_account_details.*
import retrofit2.Call
import retrofit2.Response

class MyAccountDetailsActivity : BaseActivity() {
    /**
     * Filled with the default display's metrics in onCreate, before the layout is set.
     */
    var displayMetrics = DisplayMetrics()
    private lateinit var inputMethodManager: InputMethodManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the layout draw behind the status bar while keeping the insets stable.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        setContentView(R.layout.activity_my_account_details)
        inputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager


        image_back_button.setOnClickListener {
            finish()
        }

        tv_myOrders.setOnClickListener {
            val intent = Intent(this@MyAccountDetailsActivity, MyOrderListActivity::class.java)
            startActivity(intent)
        }

        tv_myAddress.setOnClickListener {
            val intent = Intent(this@MyAccountDetailsActivity, MyAddressListActivity::class.java)
            startActivity(intent)
        }


        tv_cart.setOnClickListener {
            val intent = Intent(this@MyAccountDetailsActivity, CartListActivity::class.java)
            startActivity(intent)
        }

        tv_logOut.setOnClickListener {
             showLogOutDialog()
        }

        // The panel stays hidden until getCustomerAccountDetails gets either a response or a
        // failure; both of its callbacks swap these two views back.
        ln_userDetails.visibility = View.GONE
        ln_userDetailsShimmer.visibility = View.VISIBLE
        // The phone number comes from the locally stored customer, not from the API response.
        tv_phoneNo.text = "+91-" +getCustomerDetails()?.mobile
        getCustomerAccountDetails()
        setupEditText()
    }

    private fun setupEditText() {
        // On Go the keyboard hides and focus drops first, then an empty field sends nothing; every
        // path returns false, so the action is never marked consumed.
        et_name.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                inputMethodManager.hideSoftInputFromWindow(et_name.windowToken, 0)
                et_name.clearFocus()
                if(et_name.text.toString().isEmpty())
                    return@setOnEditorActionListener false
                val requestParams = HashMap<String,String>()
                // Only the name key is sent, trimmed, so "  Asha " goes out as "Asha".
                requestParams["name"] = et_name.text.toString().trim()
                updateCustomerAccountDetails(requestParams)
            }
            false
        }

        et_email.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                inputMethodManager.hideSoftInputFromWindow(et_name.windowToken, 0)
                et_email.clearFocus()
                if(et_email.text.toString().isEmpty())
                    return@setOnEditorActionListener false
                val requestParams = HashMap<String,String>()
                // Only the email key is sent, trimmed the same way as the name.
                requestParams["email"] = et_email.text.toString().trim()
                updateCustomerAccountDetails(requestParams)
            }
            false
        }
    }


    private fun showLogOutDialog() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setMessage("Confirm log out?")
        alertDialogBuilder.setPositiveButton("Yes") { dialog, _ ->
            dialog.dismiss()
            // The cart cache and shared preferences are cleared before the next screen starts, so
            // it sees no signed-in state.
            baseCartDetails = null
            sharedPref.removeAll()
            val intent = Intent(this@MyAccountDetailsActivity, AcceptPostalCodeActivity::class.java)
            startActivity(intent)
            // Closes this activity and every one below it in the task, so Back cannot return to
            // signed-in screens.
            finishAffinity()
        }
        alertDialogBuilder.setNegativeButton("No") { dialog, _ ->
            dialog.dismiss()
        }
        val alertDialog = alertDialogBuilder.create()
        // Not cancelable, so only Yes or No closes the dialog.
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    private fun updateCustomerAccountDetails(requestParam: HashMap<String, String>) {
        val apiService = ApiClient.getApiInterface()
        if (apiService != null) {
            // Arguments are a fixed string, the stored customer's token and the one-key map; if
            // the call is null the safe call skips enqueue.
            val call : Call<CustomerAccountDetailsModel>? = apiService.updateCustomerDetails("eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9",getCustomerDetails()?.token,requestParam)
            call?.enqueue(object : retrofit2.Callback<CustomerAccountDetailsModel>{
                override fun onResponse(
                    call: Call<CustomerAccountDetailsModel>,
                    response: Response<CustomerAccountDetailsModel>
                ) {
                    // With a body and customer, both fields are overwritten with the server's
                    // values; otherwise they keep what was typed.
                    if(response.body() != null) {
                        if(response.body()!!.customer != null) {
                            et_name.setText(response.body()!!.customer?.name)
                            et_email.setText(response.body()!!.customer?.email)
                        }
                    }}

                override fun onFailure(call: Call<CustomerAccountDetailsModel>, t: Throwable) {
                    // On failure the panel is shown and the typed values stay unsent but visible.
                    ln_userDetails.visibility = View.VISIBLE
                    ln_userDetailsShimmer.visibility = View.GONE
                    t.printStackTrace()
                }
            })
        }
    }

    private fun getCustomerAccountDetails() {
        val apiService = ApiClient.getApiInterface()
        if (apiService != null) {
            val call : Call<CustomerAccountDetailsModel>? = apiService.getCustomerDetails("eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9",getCustomerDetails()?.token)
            call?.enqueue(object : retrofit2.Callback<CustomerAccountDetailsModel>{
                override fun onResponse(
                    call: Call<CustomerAccountDetailsModel>,
                    response: Response<CustomerAccountDetailsModel>
                ) {
                    // The panel appears for any response, even an error status, because the swap
                    // runs before the body check; an error body is null, so the fields stay blank.
                    ln_userDetails.visibility = View.VISIBLE
                    ln_userDetailsShimmer.visibility = View.GONE
                    if(response.body() != null) {
                        if(response.body()!!.customer != null) {
                            et_name.setText(response.body()!!.customer?.name)
                            et_email.setText(response.body()!!.customer?.email)
                        }
                    }
            }

                // A network failure also reveals the panel, leaving both fields empty.
                override fun onFailure(call: Call<CustomerAccountDetailsModel>, t: Throwable) {
                    ln_userDetails.visibility = View.VISIBLE
                    ln_userDetailsShimmer.visibility = View.GONE
                    t.printStackTrace()
                }
            })
        }
    }
}
