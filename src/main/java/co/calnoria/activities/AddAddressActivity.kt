/*
 * Lets the user enter a delivery address and either create it or, when opened with an existing
 * one, update it on the server. onCreate reads an optional address id and serialized details from
 * the launching intent. When both are present, setupView pre-fills the form and relabels the save
 * button. Pressing save runs checkValidForm, and only when every check passes does
 * addUpdateAddress build the request and enqueue it. The two nullable fields are the shared state
 * that chooses between prefilling plus the update call and the plain add call.
 */
package co.calnoria.activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import co.calnoria.R
import co.calnoria.model.AddNewAddressModel
import co.calnoria.model.AddressDetailsModel
import co.calnoria.retrofitapi.ApiClient
import co.calnoria.utils.OTPLoginDialog
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.HttpURLConnection

class AddAddressActivity : BaseActivity() {

    /**
     * Set only from the "address_id" extra and stays null when a new address is being added.
     */
    var addressID : String? = null
    var addressDetailsModel: AddressDetailsModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_address)
        findViewById<ImageButton>(R.id.im_search).visibility = View.GONE
        findViewById<FrameLayout>(R.id.fm_cart).visibility = View.GONE

        try {
            if (intent.hasExtra("address_id")) {
                addressID = intent.extras?.getString("address_id")
                // If this cast throws, addressID may already be set while the details stay null;
                // the later checks need both, so the screen then behaves as an add.
                addressDetailsModel = intent.getSerializableExtra("data") as AddressDetailsModel?
            }
        }catch (e: Exception) {
            e.printStackTrace()
        }
        findViewById<TextView>(R.id.text_page_title).text = "Add new address"
        findViewById<Button>(R.id.bt_save).setOnClickListener {
            if(checkValidForm()) {
                addUpdateAddress()
            }
        }
        findViewById<ImageButton>(R.id.image_back_button).setOnClickListener {
            finish()
        }

        // An id alone is not enough, because both prefilling and the update call read from the
        // details model.
        if (addressID != null && addressDetailsModel != null) {
            setupView()
        }
    }

    private fun setupView() {
        findViewById<EditText>(R.id.et_name).setText(addressDetailsModel?.name)
        findViewById<EditText>(R.id.et_address).setText(addressDetailsModel?.address1)

        // The landmark is copied only when non-null, so otherwise the field keeps whatever the
        // layout gives it.
        if (addressDetailsModel?.address2 != null)
            findViewById<EditText>(R.id.et_landmark).setText(addressDetailsModel?.address2)
        findViewById<EditText>(R.id.et_phoneNo).setText(addressDetailsModel?.contact_number)
        findViewById<EditText>(R.id.et_zip).setText(addressDetailsModel?.zipcode)
        findViewById<EditText>(R.id.et_city).setText(addressDetailsModel?.city)
        findViewById<EditText>(R.id.et_state).setText(addressDetailsModel?.state)
        findViewById<Button>(R.id.bt_save).text = "Update"
    }

    /**
     * Checks the fields in order and stops at the first failure, so only one toast appears. For
     * example, a 9-digit phone number fails the exact-length-10 check even if the name and address
     * are fine. The state field is never checked.
     */
    private fun checkValidForm() : Boolean {
        if (findViewById<EditText>(R.id.et_name).text.toString().length <3) {
            showToast("Please enter a valid name.")
            return  false
        }
        if (findViewById<EditText>(R.id.et_address).text.toString().length <6) {
            showToast("Please enter a valid delivery address.")
            return  false
        }
        if (findViewById<EditText>(R.id.et_landmark).text.toString().length <4) {
            showToast("Please enter a landmark.")
            return  false
        }
        if (findViewById<EditText>(R.id.et_phoneNo).text.toString().length !=10) {
            showToast("Please enter a valid contact number.")
            return  false
        }
        if (findViewById<EditText>(R.id.et_zip).text.toString().length !=6) {
            showToast("Please enter a valid postal code.")
            return  false
        }
        if (findViewById<EditText>(R.id.et_city).text.toString().length <3) {
            showToast("Please enter a valid city name.")
            return  false
        }
        return  true
    }

    private fun addUpdateAddress() {
        val nameStr = findViewById<EditText>(R.id.et_name).text.toString()
        val addressStr = findViewById<EditText>(R.id.et_address).text.toString()
        val landmarkStr = findViewById<EditText>(R.id.et_landmark).text.toString()
        val phone = findViewById<EditText>(R.id.et_phoneNo).text.toString()
        val zip = findViewById<EditText>(R.id.et_zip).text.toString()
        val city = findViewById<EditText>(R.id.et_city).text.toString()
        val state = findViewById<EditText>(R.id.et_state).text.toString()

        // Arguments are positional in the model's constructor order. The true flag and the null
        // slots are passed the same way for both adding and updating.
        val model = AddNewAddressModel(city, phone, true,
                                        nameStr, state, zip,
                                        null, null, addressStr,
                                        landmarkStr, null, null)

        // Each callback below dismisses this dialog first, so it closes on every response or
        // failure.
        showProgressDialog()

        // An existing address is updated, otherwise a new one is added
        val call : Call<AddressDetailsModel>? =
                if (addressID!= null && addressDetailsModel!= null) {
                    ApiClient.getApiInterface()?.updateAddress("eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9",
                            getCustomerDetails()?.token, addressID!!, model)
                } else {
                    ApiClient.getApiInterface()?.addNewAddress("eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9",
                            getCustomerDetails()?.token, model)
                }

        call?.enqueue(object : Callback<AddressDetailsModel> {
            override fun onResponse(call: Call<AddressDetailsModel>, response: Response<AddressDetailsModel>) {
                dismissProgressDialog()
                // A 401 opens the OTP login dialog instead of an error message. Its completion
                // handler is empty, so the address is sent again only if the user presses save
                // again.
                if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    OTPLoginDialog(this@AddAddressActivity, object : OTPLoginDialog.LoginSuccess {
                        override fun onLoginComplete() {
                        }
                    }).show()
                } else if (response.isSuccessful && response.body() != null) {
                    finish()

                } else {
                    try {
                        // Reads the error body as JSON and shows its "message" field, or an empty
                        // string if that field is absent. A missing or non-JSON body throws here
                        // and is only logged.
                        val error = JSONObject(response.errorBody()?.string()).optString("message", "")
                        showErrorDialog(error)
                    }catch (e : Exception) {
                        e.printStackTrace()
                    }
                }
            }

            // Network or conversion failures close the progress dialog and log the error without
            // telling the user.
            override fun onFailure(call: Call<AddressDetailsModel>, t: Throwable) {
                dismissProgressDialog()
                t.printStackTrace()
            }
        })
    }
}
