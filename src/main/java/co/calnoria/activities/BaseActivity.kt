/*
 * Serves as the shared base for the app's screens. On creation it requests a Firebase installation
 * token into Constants, sets up preferences and a blocking progress dialog, loads the cart once
 * per process, and warns when no network transport is active. Subclasses use its helpers for
 * toasts, dialogs, number formatting, device info and customer data read from preferences as JSON.
 * The cart call stores its result in the companion's baseCartDetails, which all activities share,
 * and can fill customerNoteText and customerPreferenceText for one product. sharedPref and
 * mProgressDialog are only set in onCreate, so helpers that use them must not run before
 * super.onCreate.
 */
package co.calnoria.activities

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat

import co.calnoria.R
import co.calnoria.model.CartResponseModel
import co.calnoria.model.CouponData
import co.calnoria.model.CustomerDetailsModel
import co.calnoria.retrofitapi.ApiClient
import co.calnoria.utils.Constants

import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.installations.FirebaseInstallations
import com.google.gson.Gson

import `in`.shrinathbhosale.preffy.Preffy

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.DecimalFormat

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Suppress("DEPRECATION")
abstract class BaseActivity : AppCompatActivity() {
    /**
     * Double-back exit stays off unless a subclass calls setDoubleBackPressEnabled(true). The
     * second flag records a first press within the last 2 seconds.
     */
    private var isDoubleBackEnabled = false
    private var doubleBackToExitPressedOnce = false
    /**
     * getCartItems fills this from the matching product's cart item extra data, and clears it when
     * it is called with a product ID of zero or more.
     */
    var customerNoteText: String = ""
    var customerPreferenceText: String = ""
    lateinit var mProgressDialog: ProgressDialog
    lateinit var sharedPref: Preffy

    @SuppressLint("HardwareIds")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The token arrives asynchronously, so Constants.FIREBASE_DEVICE_TOKEN keeps its earlier
        // value until the success listener runs.
        try {
            FirebaseInstallations.getInstance().getToken(false)
                .addOnSuccessListener { instanceIdResult ->
                    val token = instanceIdResult.token
                    Log.d("mFirebase-token", token)
                    Constants.FIREBASE_DEVICE_TOKEN = token
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        sharedPref = Preffy.getInstance(this)
        mProgressDialog = ProgressDialog(this)
        mProgressDialog.setMessage("Please wait...")
        mProgressDialog.setCancelable(false)
        mProgressDialog.isIndeterminate = true

        // baseCartDetails lives in the companion object, so a fetch starts here only while it is
        // still null. Later screens reuse the stored cart unless getCartItems is called again.
        if (baseCartDetails == null) {
            getCartItems()
        }
        isDoubleBackEnabled = false
        doubleBackToExitPressedOnce = false

        // Requests the token again, outside the try block, with the same listener body.
        FirebaseInstallations.getInstance().getToken(false)
            .addOnSuccessListener { instanceIdResult ->
                val token = instanceIdResult.token
                Log.d("mFirebase-token", token)
                Constants.FIREBASE_DEVICE_TOKEN = token
            }

        checkInternetConnection()
    }

    override fun onBackPressed() {
        // With double-back on, the first press sets the flag and shows a toast. A second press
        // within 2000 ms finishes the activity. Otherwise the delayed task resets the flag and the
        // next press starts over.
        if (isDoubleBackEnabled) {
            if (doubleBackToExitPressedOnce) {
                finish()
                return
            }
            doubleBackToExitPressedOnce = true
            Toast.makeText(this, "Please click back again to exit", Toast.LENGTH_SHORT).show()
            Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
        } else {
            super.onBackPressed()
        }
    }

    fun setDoubleBackPressEnabled(status: Boolean) {
        isDoubleBackEnabled = status
    }

    fun getSavedPinCode(): String? {
        return sharedPref.getString("saved_pin_code_key", null)
    }

    fun getGlideRequestOption(): RequestOptions {
        return RequestOptions()
            .centerCrop()
            .placeholder(R.mipmap.ic_launcher)
            .error(R.mipmap.ic_launcher)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .priority(Priority.HIGH)
    }

    fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    fun showProgressDialog() {
        if (!mProgressDialog.isShowing) {
            mProgressDialog.show()
        }
    }

    fun getCustomerDetails(): CustomerDetailsModel? {
        // Customer details are stored as a JSON string. A missing or empty value yields null
        // instead of a parsed object.
        val userData = sharedPref.getString("user_details_pref", "")
        return if (userData == "") null else Gson().fromJson(userData, CustomerDetailsModel::class.java)
    }

    fun dismissProgressDialog() {
        if (mProgressDialog.isShowing) {
            mProgressDialog.dismiss()
        }
    }

    fun showErrorDialog(msg: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(msg)
        builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.show()
    }

    fun getFormattedNumber(amt: Double): String {
        // The pattern has no fraction digits, so in a locale that uses commas, 1234567.6 becomes
        // "1,234,568".
        val format = DecimalFormat("#,###")
        return format.format(amt).toString()
    }

    fun getAppVersionCode(): Int {
        var versionCode = 0
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            // The long version code is narrowed to Int. If the package lookup throws, 0 is
            // returned.
            versionCode = PackageInfoCompat.getLongVersionCode(pInfo).toInt()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return versionCode
    }

    @Synchronized
    fun setValueWithNullCheck(prefix: String = "", suffix: String = "", data: String?, textView: TextView) {
        // Null or empty data hides the view. Otherwise prefix and suffix wrap the data, so prefix
        // "Rs " and data "5" show "Rs 5".
        if (data == null || data.isEmpty()) {
            textView.visibility = View.GONE
        } else {
            textView.visibility = View.VISIBLE
            textView.text = "$prefix$data$suffix"
        }
    }

    fun getCartItems(cartCount: TextView? = null, productID: Int = -1) {
        // The request needs a stored customer with a token and a saved pin code. Without them no
        // request is sent, and the badge is hidden and set to "0".
        if (getCustomerDetails() != null && getCustomerDetails()?.token != null && getSavedPinCode() != null) {
            // The default productID of -1 leaves the note fields alone. A real ID clears them
            // first, so a product that is not in the cart ends with empty text.
            if (productID >= 0) {
                customerNoteText = ""
                customerPreferenceText = ""
            }
            val auth = "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9"
            val apiService = ApiClient.getApiInterface()
            apiService?.getCartDetails(
                auth,
                getCustomerDetails()?.token,
                getSavedPinCode()!!
            )?.enqueue(object : Callback<CartResponseModel> {
                override fun onResponse(call: Call<CartResponseModel>, response: Response<CartResponseModel>) {
                    // Unsuccessful responses and onFailure leave baseCartDetails and the badge as
                    // they were.
                    if (response.isSuccessful && response.body() != null) {
                        baseCartDetails = response.body()
                        // The badge shows the count of entries in products. An empty list hides it
                        // and sets "0".
                        if (response.body()!!.products.size > 0) {
                            cartCount?.visibility = View.VISIBLE
                            cartCount?.text = "" + response.body()!!.products.size
                        } else {
                            cartCount?.visibility = View.GONE
                            cartCount?.text = "0"
                        }
                        // If several entries match productID, the last one with extra data wins.
                        // Null note fields become empty strings.
                        for (product in response.body()!!.products) {
                            if (product.productId == productID) {
                                if (product.cart_item.additional_data != null) {
                                    customerNoteText = product.cart_item.additional_data.customer_note ?: ""
                                    customerPreferenceText = product.cart_item.additional_data.customer_preference_text ?: ""
                                }
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<CartResponseModel>, t: Throwable) {
                    t.printStackTrace()
                }
            })
        } else {
            cartCount?.visibility = View.GONE
            cartCount?.text = "0"
        }
    }

    /**
     * A missing customer leaves both token entries empty. If any lookup throws, filling stops and
     * the map is returned with whatever entries were added so far.
     */
    fun getDeviceDetails(): HashMap<String, String> {
        val deviceMap = HashMap<String, String>()
        try {
            deviceMap["DeviceType"] = "ANDROID"
            deviceMap["Brand"] = Build.BRAND.toString()
            deviceMap["Model"] = Build.MODEL.toString()
            deviceMap["SDK"] = Build.VERSION.SDK_INT.toString()
            deviceMap["DeviceID"] = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).toString()
            deviceMap["token"] = getCustomerDetails()?.token ?: ""
            deviceMap["authtoken"] = getCustomerDetails()?.token ?: ""
        } catch (exception: java.lang.Exception) { }
        return deviceMap
    }

    private fun isInternetAvailable(context: Context): Boolean {
        var result = false
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // From API 23 on, the active network's capabilities are checked. Wi-Fi, cellular or
        // Ethernet count as connected. Any other transport, or no active network, gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager.run {
                connectivityManager.activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }?.run {
                    result = when {
                        hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                        hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                        hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                        else -> false
                    }
                }
            }
        } else {
            // Older releases check the deprecated active network info type against the same three
            // kinds.
            @Suppress("DEPRECATION")
            connectivityManager.run {
                @Suppress("DEPRECATION")
                connectivityManager.activeNetworkInfo?.run {
                    result = when (type) {
                        ConnectivityManager.TYPE_WIFI -> true
                        ConnectivityManager.TYPE_MOBILE -> true
                        ConnectivityManager.TYPE_ETHERNET -> true
                        else -> false
                    }
                }
            }
        }
        return result
    }

    /**
     * Only shows a non-cancelable dialog. The activity keeps running whether or not a network is
     * found.
     */
    fun checkInternetConnection() {
        val connected = isInternetAvailable(this)
        if (!connected) {
            showErrorDialog("We are unable to connect to the server. Please check your network connection.");
        }
    }

    companion object {
        /**
         * Shared by all activities for the life of the process, and null until the first
         * successful cart response.
         */
        var baseCartDetails: CartResponseModel? = null
        var COUPONS: ArrayList<CouponData> = ArrayList()
    }

    /**
     * Shows one dialog for each signing signature. Each dialog holds the Base64 of that
     * signature's SHA digest in an editable field so it can be copied.
     */
    fun printKeyHash() {
        try {
            @SuppressLint("PackageManagerGetSignatures") val info = packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNATURES
            )
            for (signature in info.signatures) {
                val messageDigest = MessageDigest.getInstance("SHA")
                messageDigest.update(signature.toByteArray())
                val keyHash = String(Base64.encode(messageDigest.digest(), Base64.DEFAULT))

                val promptBuilder = AlertDialog.Builder(this)
                val editText = EditText(this)
                editText.setText(keyHash)
                promptBuilder.setView(editText).show()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
    }
}
