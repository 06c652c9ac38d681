/*
 * Robolectric tests of the account screen, run through the shop API. openAccount logs in, sets the
 * name and email on the server, then waits for the screen to show them. The first test saves
 * fields with the keyboard's Go action, follows the links and logs out. The second test checks
 * that an emptied field is never sent.
 */
package co.calnoria

import android.content.DialogInterface
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import co.calnoria.activities.AcceptPostalCodeActivity
import co.calnoria.activities.CartListActivity
import co.calnoria.activities.MyAccountDetailsActivity
import co.calnoria.activities.MyAddressListActivity
import co.calnoria.activities.MyOrderListActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class AccountTest : ShopTest() {
    /**
     * Reads the customer again from the server on each call, so waitFor can poll until a save
     * arrives.
     */
    private fun account() = api.getCustomerDetails("t", authToken).execute().body()!!.customer!!

    /**
     * Typing and then firing IME_ACTION_GO is what saves a field on this screen.
     */
    private fun MyAccountDetailsActivity.go(id: Int, text: String) = findViewById<EditText>(id).run {
        setText(text)
        onEditorAction(EditorInfo.IME_ACTION_GO)
    }

    private fun openAccount(): MyAccountDetailsActivity {
        login()
        api.updateCustomerDetails("t", authToken, hashMapOf("name" to "Asha", "email" to "asha@mail.in")).execute()
        val account = launch(MyAccountDetailsActivity::class.java)
        waitFor { account.findViewById<EditText>(R.id.et_name).text.toString() == "Asha" }
        return account
    }

    @Test
    fun myAccountLoadsSavesOnGoLinksAndLogsOut() {
        val account = openAccount()
        assertEquals("asha@mail.in", account.findViewById<EditText>(R.id.et_email).text.toString())
        assertEquals("+91-9876543210", account.findViewById<TextView>(R.id.tv_phoneNo).text.toString())

        account.go(R.id.et_name, "Asha Rao")
        waitFor { account().name == "Asha Rao" }
        account.go(R.id.et_email, "asha@rao.in")
        waitFor { account().email == "asha@rao.in" }

        for ((id, screen) in listOf(R.id.tv_myOrders to MyOrderListActivity::class.java,
            R.id.tv_myAddress to MyAddressListActivity::class.java, R.id.tv_cart to CartListActivity::class.java)) {
            account.findViewById<View>(id).performClick()
            assertEquals(screen.name, nextStarted(account)!!.component!!.className)
        }

        account.findViewById<View>(R.id.tv_logOut).performClick()
        assertEquals("Confirm log out?", dialogText())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Logout counts as done once the stored user_details_pref has become empty.
        waitFor { prefs.getString("user_details_pref", "") == "" }
        assertEquals(AcceptPostalCodeActivity::class.java.name, nextStarted(account)!!.component!!.className)
    }

    @Test
    fun emptyAccountFieldIsNotSent() {
        val account = openAccount()
        val log = serverLogDuring {
            account.go(R.id.et_name, "")
            account.go(R.id.et_email, "asha@rao.in")
            waitFor { account().email == "asha@rao.in" }
        }
        // Exactly one PUT, the email save, shows that the empty name was never sent, and the
        // server's name stays "Asha".
        assertEquals(1, Regex("PUT /api/customer/myaccount").findAll(log).count())
        assertEquals("Asha", account().name)
    }
}
