/*
 * Logs a user in through a non-cancelable dialog, in two stages: first a phone number, then a
 * one-time code. The continue button first sends the number through sendOTP. A successful reply
 * shows the code field and resend link, locks the phone field and the checkbox, and relabels the
 * button "Verify OTP". Typing four characters into the code field calls verifyOTP, which saves the
 * returned customer details as JSON in preferences. The button label decides which stage runs, and
 * otpRequestAllowed with a 30-second timer limits how often codes are requested. Success ends in
 * showErrorDialog, whose OK handler closes the dialog and calls loginSuccess.
 */
package co.calnoria.utils

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import co.calnoria.R
import co.calnoria.activities.DashboardActivity
import co.calnoria.activities.PrivacyPolicyActivity
import co.calnoria.activities.TermsAndConditionsActivity
import co.calnoria.model.CustomerDetailsModel
import co.calnoria.retrofitapi.ApiClient

import com.google.gson.Gson
import com.google.gson.JsonObject

import `in`.shrinathbhosale.preffy.Preffy

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OTPLoginDialog(private val activity: Activity, private val loginSuccess: LoginSuccess) : Dialog(activity) {

    /**
     * getOTP clears this when a request starts, and a posted timer sets it back 30 seconds later;
     * while it is false, further requests only show a toast.
     */
    private var otpRequestAllowed: Boolean = true
    private val displayMetrics = DisplayMetrics()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setContentView(R.layout.login_form)
        setCancelable(false)
        // The code row, its label and the resend link stay hidden until sendOTP succeeds.
        findViewById<TextView>(R.id.otp_text).visibility = GONE
        findViewById<TextView>(R.id.tv_resendOTP).visibility = GONE
        findViewById<LinearLayout>(R.id.ln_otp).visibility = GONE

        findViewById<ImageView>(R.id.im_close).setOnClickListener { dismiss() }

        findViewById<TextView>(R.id.tv_termsConditions).setOnClickListener { context.startActivity(Intent(context, TermsAndConditionsActivity::class.java)) }
        findViewById<TextView>(R.id.tv_privacyPolicy).setOnClickListener { context.startActivity(Intent(context, PrivacyPolicyActivity::class.java)) }
        findViewById<TextView>(R.id.tv_resendOTP).setOnClickListener { getOTP() }

        // Checks run in a fixed order: the terms checkbox, then the button text (compared ignoring
        // case) to pick the send or verify stage, then the code length. For example, a phone entry
        // "98765" has 5 characters and fails the 10-character check.
        findViewById<Button>(R.id.bt_continue).setOnClickListener {

            if (!findViewById<CheckBox>(R.id.cb_termAndConditions).isChecked) {

                showErrorDialog("In order to continue, you need to accept our terms and conditions.")

            } else if (findViewById<Button>(R.id.bt_continue).text.toString().equals("Send OTP", true)) {
                // Only the length is checked here, so the entry must be exactly 10 characters,
                // whatever they are.
                if (findViewById<EditText>(R.id.et_phone).text.toString().length != 10) {
                    showErrorDialog("Please enter valid contact number.")
                } else {
                    getOTP()
                }
            } else if (findViewById<EditText>(R.id.et_otp).text.toString().length != 4) {

                // Reached only when the button no longer reads "Send OTP" and the code field does
                // not hold exactly four characters.
                showErrorDialog("Please enter OTP.")

            } else {
                verifyOTP()
            }

        }

        val otpField = findViewById<EditText>(R.id.et_otp)

        otpField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Calls verifyOTP as soon as the field holds four characters, so no button press is
            // needed; every edit that leaves four characters sends another request.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.let {
                    if (s.length == 4) {
                        verifyOTP()
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })


    }

    /**
     * Sends the entered number and code with the device token, shows the spinner, and handles the
     * reply on the Retrofit callback.
     */
    private fun verifyOTP() {

        findViewById<ProgressBar>(R.id.progress).visibility = VISIBLE
        val map = HashMap<String, Any>()
        map["mobile"] = findViewById<EditText>(R.id.et_phone).text.toString()
        // toInt sends the code as a number, so a code typed as "0123" goes out as 123.
        map["otp"] = findViewById<EditText>(R.id.et_otp).text.toString().toInt()

        ApiClient.getApiInterface()?.verifyOTP(
            "YOUR_API_TOKEN",
            Constants.FIREBASE_DEVICE_TOKEN, map
        )
            ?.enqueue(object :
                Callback<CustomerDetailsModel> {
                // On a network failure only the spinner is hidden; no message is shown to the
                // user.
                override fun onFailure(call: Call<CustomerDetailsModel>, t: Throwable) {
                    findViewById<ProgressBar>(R.id.progress).visibility = GONE
                    t.printStackTrace()
                }

                override fun onResponse(
                    call: Call<CustomerDetailsModel>,
                    response: Response<CustomerDetailsModel>
                ) {

                    findViewById<ProgressBar>(R.id.progress).visibility = GONE

                    if (response.isSuccessful && response.body() != null) {

                        // The body is serialized again with Gson and stored under
                        // "user_details_pref", replacing any earlier value.
                        val json = Gson().toJson(response.body())

                        Preffy.getInstance(context)
                            .putString("user_details_pref", json)

                        // The login dialog closes first. The message contains "Successfully",
                        // which makes the OK handler in showErrorDialog call loginSuccess.
                        dismiss()
                        showErrorDialog("Successfully logged in. Continue buying our best products.")

                        try {
                            // Only a DashboardActivity host refreshes its drawer; any exception
                            // from that call is caught and logged.
                            if (activity is DashboardActivity)
                                activity.setDrawerItems()

                        } catch (exception: java.lang.Exception) {
                            exception.printStackTrace()
                        }

                    } else {
                        try {
                            // The error body is parsed as JSON and its "message" is shown. A
                            // missing key gives an empty message. A body that is not JSON throws,
                            // the exception is logged, and no dialog appears.
                            val message =
                                JSONObject(response.errorBody()?.string()).optString("message", "")
                            showErrorDialog(message)
                        } catch (exception: java.lang.Exception) {
                            exception.printStackTrace()
                        }
                    }
                }


            })
    }

    /**
     * Requests a code for the entered number. On success it switches the dialog to the verify
     * stage.
     */
    private fun getOTP() {


        if (otpRequestAllowed == false) {
            Toast.makeText(
                context,
                "Wait 30 seconds before requesting new OTP.",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // The reset is posted before the request is sent, so the 30 seconds count from the tap
        // even if the request fails.
        Handler(Looper.getMainLooper()).postDelayed({
            otpRequestAllowed = true
        }, 30000)


        val map = HashMap<String, Any>()
        map["mobile"] = findViewById<EditText>(R.id.et_phone).text.toString()

        otpRequestAllowed = false
        findViewById<ProgressBar>(R.id.progress).visibility = VISIBLE

        ApiClient.getApiInterface()?.sendOTP("YOUR_API_TOKEN", map)
            ?.enqueue(object :
                Callback<JsonObject> {
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    findViewById<ProgressBar>(R.id.progress).visibility = GONE
                    t.printStackTrace()
                }

                override fun onResponse(
                    call: Call<JsonObject>,
                    response: Response<JsonObject>
                ) {


                    findViewById<ProgressBar>(R.id.progress).visibility = GONE

                    if (response.isSuccessful && response.body() != null) {

                        findViewById<TextView>(R.id.otp_text).visibility = VISIBLE
                        findViewById<LinearLayout>(R.id.ln_otp).visibility = VISIBLE
                        findViewById<EditText>(R.id.et_phone).isEnabled = false
                        // Once a code is sent, the continue button is hidden; the code is then
                        // submitted through the text watcher, and new codes through the resend
                        // link.
                        findViewById<Button>(R.id.bt_continue).visibility = GONE
                        findViewById<TextView>(R.id.tv_resendOTP).visibility = VISIBLE
                        findViewById<CheckBox>(R.id.cb_termAndConditions).isEnabled = false
                        findViewById<TextView>(R.id.enter_mob_text).visibility = GONE
                        findViewById<Button>(R.id.bt_continue).text = "Verify OTP"

                    } else {
                        try {
                            val message =
                                JSONObject(response.errorBody()?.string()).optString("message", "")
                            showErrorDialog(message)
                        } catch (exception: java.lang.Exception) {
                            exception.printStackTrace()
                        }
                    }
                }


            })

    }

    /**
     * The host implements this, and it is called only from the OK button of a success message.
     */
    interface LoginSuccess {
        fun onLoginComplete()
    }

    /**
     * Shows both errors and the success notice. The OK handler checks, ignoring case, whether the
     * text contains "Successfully" to decide whether to close the login dialog and notify the
     * host.
     */
    fun showErrorDialog(msg: String) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setMessage(msg)
            .setPositiveButton("OK") { dialog, id ->
                dialog.dismiss()

                if (msg.contains("Successfully", true)) {
                    dismiss()
                    loginSuccess.onLoginComplete()
                }

            }
        val alertDialog: AlertDialog = builder.create()
        // Non-cancelable, so only OK closes it, which makes sure the success check runs.
        alertDialog.setCancelable(false)
        alertDialog.show()
    }


}
