/*
 * Robolectric tests of the address screens, run through the shop API. The first test builds the
 * address list with a controller, so that pause and resume can stand in for returning from another
 * screen. It then deletes, edits and adds addresses. The second test opens the add form from the
 * cart and checks that each empty field is refused in turn. It also checks that nothing is saved
 * until every field is filled, then checks the saved address and the cart's delivery line.
 */
package co.calnoria

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import co.calnoria.activities.AddAddressActivity
import co.calnoria.activities.CartListActivity
import co.calnoria.activities.MyAddressListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AddressTest : ShopTest() {
    private fun serverAddresses() = api.getAddressList("t", authToken).execute().body()!!

    private fun AddAddressActivity.field(id: Int) = findViewById<EditText>(id)

    @Test
    fun myAddressesListDeleteEditAndAddReloadOnReturn() {
        login()
        addAddress("Home")
        addAddress("Office")
        // A controller is used rather than launch, so the list can later be paused and resumed to
        // make it reload.
        val controller = Robolectric.buildActivity(MyAddressListActivity::class.java).setup()
        val list = controller.get()
        val rv = list.findViewById<RecyclerView>(R.id.rv_address)
        fun name(row: Int) = rv.row(row).findViewById<TextView>(R.id.tv_name).text.toString()
        waitFor { rv.adapter!!.itemCount == 2 }
        assertEquals("Office", name(0)) // the default one first
        assertEquals(", 12 Beach Road, Chennai - 600001", rv.row(0).findViewById<TextView>(R.id.tv_address).text.toString())

        // Row 1 is Home; confirming the dialog removes it both from the list and on the server.
        rv.row(1).findViewById<View>(R.id.tv_deleteAddress).performClick()
        assertEquals("Are you sure, you want to delete this address?", dialogText())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { rv.adapter!!.itemCount == 1 }
        assertEquals(listOf("Office"), serverAddresses().map { it.name })

        rv.row(0).findViewById<View>(R.id.tv_editAddress).performClick()
        // The form is launched with the intent the list started, and it must show the address
        // prefilled, with an Update button.
        val edit = launch(AddAddressActivity::class.java, nextStarted(list)!!)
        assertEquals("Office", edit.field(R.id.et_name).text.toString())
        assertEquals("Update", edit.findViewById<Button>(R.id.bt_save).text.toString())
        edit.field(R.id.et_name).setText("Work")
        edit.findViewById<View>(R.id.bt_save).performClick()
        waitFor { edit.isFinishing }
        // Resuming the list makes it reload, which brings in the renamed address.
        controller.pause().resume()
        waitFor { name(0) == "Work" }

        list.findViewById<View>(R.id.ln_addNewAddress).performClick()
        assertEquals(AddAddressActivity::class.java.name, nextStarted(list)!!.component!!.className)
    }

    @Test
    fun addressFormFromCartChecksEachFieldThenAddsAndFinishes() {
        login()
        addToCart(1001)
        val cart = Robolectric.buildActivity(CartListActivity::class.java).setup()
        waitFor { cart.get().cartItemList.isNotEmpty() }
        cart.get().findViewById<View>(R.id.tv_addNewAddress).performClick()
        val form = launch(AddAddressActivity::class.java, nextStarted(cart.get())!!)
        val save = form.findViewById<View>(R.id.bt_save)
        // Each click saves with one more field filled, so the toasts fix the order of the checks:
        // name, address, landmark, phone, zip, then city.
        for ((id, text, refused) in listOf(
            Triple(R.id.et_name, "Asha", "Please enter a valid name."),
            Triple(R.id.et_address, "12 Beach Road", "Please enter a valid delivery address."),
            Triple(R.id.et_landmark, "Lighthouse", "Please enter a landmark."),
            Triple(R.id.et_phoneNo, "9876543210", "Please enter a valid contact number."),
            Triple(R.id.et_zip, "600001", "Please enter a valid postal code."),
            Triple(R.id.et_city, "Chennai", "Please enter a valid city name."),
        )) {
            save.performClick()
            assertEquals(refused, ShadowToast.getTextOfLatestToast())
            form.field(id).setText(text)
        }
        assertTrue(serverAddresses().isEmpty())
        save.performClick()
        waitFor { form.isFinishing }
        val saved = serverAddresses().single()
        // The landmark is stored as address2 and the postal code as zipcode.
        assertEquals(listOf("Asha", "12 Beach Road", "Lighthouse", "600001"), listOf(saved.name, saved.address1, saved.address2, saved.zipcode))
        // On resume the cart shows the new address, with its line starting with the name.
        cart.pause().resume()
        waitFor { cart.get().findViewById<TextView>(R.id.tv_deliveryAddress).text.startsWith("Asha") }
    }
}
