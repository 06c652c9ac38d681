/*
 * Robolectric tests for OTP login and log out, run from the dashboard drawer's Sign In row. The
 * helpers open the dashboard, open the login dialog, enter the phone number and wait for the OTP
 * field. The OTP comes from the test server, and results are read from AlertDialogs and from the
 * saved customer preference. A successful login saves the customer and device token, and log out
 * clears them and returns to the pin screen.
 */
package co.calnoria

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import co.calnoria.activities.AcceptPostalCodeActivity
import co.calnoria.activities.BaseActivity
import co.calnoria.activities.DashboardActivity
import co.calnoria.model.CustomerDetailsModel
import co.calnoria.utils.Constants
import co.calnoria.utils.OTPLoginDialog
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class LoginTest : ShopTest() {
    private val mobile = "9876543210"

    /** Opens the dashboard (a pin with no coupons, so no coupon dialog) and taps Sign In in the drawer. */
    private fun signIn(): Pair<DashboardActivity, OTPLoginDialog> {
        prefs.putString("saved_pin_code_key", "600099")
        val dash = launch(DashboardActivity::class.java)
        dash.findViewById<View>(R.id.ln_signIn).performClick()
        return dash to ShadowDialog.getLatestDialog() as OTPLoginDialog
    }

    /**
     * The latest AlertDialog shown, or null if none; the login dialog itself is not an
     * AlertDialog, so it is skipped.
     */
    private fun alert() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull()
    private fun alertText() = alert()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun sendOtp(d: OTPLoginDialog) {
        d.findViewById<EditText>(R.id.et_phone).setText(mobile)
        d.findViewById<View>(R.id.bt_continue).performClick()
        // The OTP field appears only after the server accepts the number, so later steps wait for
        // it.
        waitFor { d.findViewById<LinearLayout>(R.id.ln_otp).visibility == View.VISIBLE }
    }

    @Test
    fun otpLoginSavesTheCustomerAndLogOutReturnsToThePinScreen() {
        val (dash, d) = signIn()
        d.findViewById<View>(R.id.cb_termAndConditions).performClick()
        sendOtp(d)
        // Typing the server's OTP is enough to send verification; no button is tapped before the
        // success alert.
        d.findViewById<EditText>(R.id.et_otp).setText(server.lastOtp(mobile))
        waitFor { alertText()?.startsWith("Successfully logged in") == true }
        val customer = Gson().fromJson(prefs.getString("user_details_pref", ""), CustomerDetailsModel::class.java)
        assertEquals(mobile, customer.mobile)
        assertTrue(Constants.FIREBASE_DEVICE_TOKEN.isNotEmpty())
        // Login must store a non-empty device token locally and send the same one to the server
        // for this number.
        assertEquals(Constants.FIREBASE_DEVICE_TOKEN, server.deviceToken(mobile))
        assertEquals("Log Out", dash.findViewById<TextView>(R.id.tv_signIn).text.toString())
        alert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { BaseActivity.baseCartDetails != null }        // the dashboard's onLoginComplete loads the cart

        dash.findViewById<View>(R.id.ln_signIn).performClick()
        // Log out first asks for confirmation; confirming finishes the dashboard, clears the user
        // and pin, and starts the pin screen.
        assertEquals("Confirm log out?", alertText())
        alert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { dash.isFinishing }
        assertEquals("", prefs.getString("user_details_pref", ""))
        assertNull(prefs.getString("saved_pin_code_key", null))
        val pinScreen = launch(AcceptPostalCodeActivity::class.java, nextStarted(dash)!!)
        waitFor { pinScreen.findViewById<LinearLayout>(R.id.ln_continue).visibility == View.VISIBLE }
    }

    @Test
    fun loginRefusesUntickedTermsAShortPhoneAndAWrongOtp() {
        val (_, d) = signIn()
        d.findViewById<EditText>(R.id.et_phone).setText(mobile)
        d.findViewById<View>(R.id.bt_continue).performClick()
        // Terms are checked before the number, so an unticked box shows its alert even with a
        // valid phone number.
        assertEquals("In order to continue, you need to accept our terms and conditions.", alertText())
        d.findViewById<View>(R.id.cb_termAndConditions).performClick()
        d.findViewById<EditText>(R.id.et_phone).setText("98765")
        d.findViewById<View>(R.id.bt_continue).performClick()
        assertEquals("Please enter valid contact number.", alertText())
        // A short number is refused before any request, so the server has no OTP for this mobile
        // yet.
        assertNull(server.lastOtp(mobile))
        sendOtp(d)
        // Adds one to the real OTP modulo 10000 and pads it to four digits, so the code is always
        // wrong; for example 9999 becomes "0000".
        d.findViewById<EditText>(R.id.et_otp).setText("%04d".format((server.lastOtp(mobile)!!.toInt() + 1) % 10000))
        waitFor { alertText() == "Invalid OTP, please try again" }
        // A wrong OTP leaves no saved user.
        assertEquals("", prefs.getString("user_details_pref", ""))
    }
}
