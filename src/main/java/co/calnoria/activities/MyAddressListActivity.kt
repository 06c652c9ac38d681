/*
 * Shows the customer's saved addresses in a list, reloading them from the server each time the
 * screen resumes, and lets the user add, edit or delete entries. One list instance is shared:
 * getAddresses refills it in place, deleteAddress removes from it, and the adapter built once in
 * initRecyclerView reads that same list, so each change is followed by notifyDataSetChanged. Both
 * network calls run through Retrofit's enqueue, and a 401 response opens OTPLoginDialog instead of
 * touching the list. Adding and editing hand off to AddAddressActivity, and the reload in onResume
 * then picks up what it changed.
 */
package co.calnoria.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import androidx.appcompat.app.AlertDialog
import co.calnoria.R
import co.calnoria.adapters.AddressListAdapter
import co.calnoria.model.AddressDetailsModel
import co.calnoria.model.CustomerDetailsModel
import co.calnoria.retrofitapi.ApiClient
import co.calnoria.retrofitapi.ApiInterface
import co.calnoria.utils.OTPLoginDialog
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_my_address_list.*
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.HttpURLConnection

class MyAddressListActivity : BaseActivity() {
    var addressListAdapter: AddressListAdapter? = null

    var displayMetrics = DisplayMetrics()
    /**
     * The adapter holds this exact instance, so it is cleared and refilled rather than reassigned.
     */
    var addressList = ArrayList<AddressDetailsModel>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        if (windowManager != null && windowManager.defaultDisplay != null) {
            windowManager.defaultDisplay.getMetrics(displayMetrics)
        }
        setContentView(R.layout.activity_my_address_list)
        im_search.visibility = View.GONE
        fm_cart.visibility = View.GONE
        // The loading placeholder stays visible until getAddresses gets a non-401 response or a
        // failure.
        ll_simmer.visibility = View.VISIBLE
        text_page_title.text = "My Address"
        image_back_button.setOnClickListener { v: View? -> finish() }
        ln_addNewAddress.setOnClickListener { v: View? -> startActivity(Intent(this, AddAddressActivity::class.java)) }
        // The adapter starts with an empty list; data arrives from onResume, which runs after
        // onCreate.
        initRecyclerView()
    }

    private fun initRecyclerView() {

        addressListAdapter = AddressListAdapter(this, addressList, object : AddressListAdapter.ActionClickListener {
            override fun onDeleteClick(pos: Int) {
                val builder = AlertDialog.Builder(this@MyAddressListActivity)
                builder.setMessage("Are you sure, you want to delete this address?")
                builder.setPositiveButton("Yes", DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    // The id is read from addressList when Yes is pressed, using the position the
                    // adapter reported.
                    deleteAddress(pos, addressList[pos].id)
                })
                builder.setNegativeButton("No", DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                })
                val dialog = builder.create()
                dialog.setCancelable(false)
                dialog.show()
            }

            override fun onEditClick(pos: Int) {
                val intent = Intent(this@MyAddressListActivity, AddAddressActivity::class.java)
                // The edit screen gets the id as a string extra and the whole model under "data".
                intent.putExtra("address_id", addressList[pos].id.toString())
                intent.putExtra("data", addressList[pos])
                startActivity(intent)
            }

            override fun onDefaultClick(pos: Int) {}
        })
        rv_address.adapter = addressListAdapter

    }

    private fun deleteAddress(pos: Int, id: Int) {
        showProgressDialog()
        val apiInterface: ApiInterface? = ApiClient.getApiInterface()
        if (apiInterface != null) {
            val customerDetails: CustomerDetailsModel? = getCustomerDetails()
            val call: Call<JsonObject>? = apiInterface.deleteAddress("eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9", customerDetails?.token, id.toString())
            call?.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    dismissProgressDialog()
                    // On 401 nothing is removed and the login callback is empty, so the user has
                    // to delete again after logging in.
                    if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        OTPLoginDialog(this@MyAddressListActivity, object : co.calnoria.utils.OTPLoginDialog.LoginSuccess {
                            override fun onLoginComplete() {}
                        }).show()
                        return
                    }
                    if (response.isSuccessful() && response.body() != null) {
                        // Removes by the captured position, e.g. deleting position 2 of 5 leaves 4
                        // items and shifts the later ones down by one.
                        addressList.removeAt(pos)
                        addressListAdapter?.notifyDataSetChanged()
                        // Only the empty case is handled here, because a delete can only shrink
                        // the list, which was already visible.
                        if (addressList.size == 0) {
                            tv_errorMsg.visibility = View.VISIBLE
                            rv_address.visibility = View.GONE
                        }
                    } else {
                        try {
                            // Shows the "message" field of the JSON error body, or an empty string
                            // if it is absent; a null or non-JSON body throws and is only logged.
                            showErrorDialog(JSONObject(response.errorBody()!!.string()).optString("message", ""))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    dismissProgressDialog()
                    t.printStackTrace()
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one after onCreate and each return from
        // AddAddressActivity.
        getAddresses()
    }

    private fun getAddresses() {
        val apiInterface: ApiInterface? = ApiClient.getApiInterface()
        if (apiInterface != null) {
            val customerDetails: CustomerDetailsModel? = getCustomerDetails()
            val call: Call<ArrayList<AddressDetailsModel>>? = apiInterface.getAddressList("eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9", customerDetails?.token)
            call?.enqueue(object : Callback<ArrayList<AddressDetailsModel>> {
                override fun onResponse(call: Call<ArrayList<AddressDetailsModel>>, response: Response<ArrayList<AddressDetailsModel>>) {
                    if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        OTPLoginDialog(this@MyAddressListActivity, object : co.calnoria.utils.OTPLoginDialog.LoginSuccess {
                            // After a successful login from the list screen, the activity closes
                            // instead of retrying the load.
                            override fun onLoginComplete() {
                                finish()
                            }
                        }).show()
                        return
                    }
                    ll_simmer.visibility = View.GONE
                    // On success the shared list is replaced with the server's entries, and the
                    // list and empty-state views are toggled to match its size.
                    if (response.isSuccessful() && response.body() != null) {
                        addressList.clear()
                        addressList.addAll(response.body()!!)
                        if (addressList.size == 0) {
                            tv_errorMsg.visibility = View.VISIBLE
                            rv_address.visibility = View.GONE
                        } else {
                            tv_errorMsg.visibility = View.GONE
                            rv_address.visibility = View.VISIBLE
                        }
                        addressListAdapter?.notifyDataSetChanged()
                    } else {
                        // On an error response the list is not cleared, so entries from an earlier
                        // load stay in addressList behind the empty-state view.
                        tv_errorMsg.visibility = View.VISIBLE
                        rv_address.visibility = View.GONE
                        try {
                            showErrorDialog(JSONObject(response.errorBody()!!.string()).optString("message", ""))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                override fun onFailure(call: Call<ArrayList<AddressDetailsModel>>, t: Throwable) {
                    // On a network failure no dialog is shown; only the placeholder is hidden and
                    // the empty-state message appears.
                    ll_simmer.visibility = View.GONE
                    tv_errorMsg.visibility = View.VISIBLE
                    t.printStackTrace()
                }
            })
        }
    }
}
