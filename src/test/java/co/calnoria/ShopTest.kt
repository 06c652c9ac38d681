package co.calnoria

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.calnoria.activities.BaseActivity
import co.calnoria.model.AddNewAddressModel
import co.calnoria.model.AddToCartModel
import co.calnoria.model.AdditionalData
import co.calnoria.model.CustomerDetailsModel
import co.calnoria.retrofitapi.ApiClient
import com.google.gson.Gson
import `in`.shrinathbhosale.preffy.Preffy
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.ShopServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration

/** Starts the shop server stand-in on a free port and points the app's base-URL setting at it. */
@RunWith(RobolectricTestRunner::class)
abstract class ShopTest {
    lateinit var server: ShopServer
    val prefs: Preffy get() = Preffy.getInstance(RuntimeEnvironment.getApplication())

    @Before
    fun startServer() {
        server = ShopServer.start()
        System.setProperty("calnoria.api.base_url", "http://localhost:${server.port}/")
        BaseActivity.baseCartDetails = null
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper and its clock until [done] holds (Retrofit posts its callbacks there). */
    fun waitFor(timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    /** Logs in by OTP against the server and saves the customer as OTPLoginDialog does. */
    fun login(mobile: String = "9876543210", pin: String = "600001") {
        val api = ApiClient.getApiInterface()!!
        api.sendOTP("t", hashMapOf("mobile" to mobile)).execute()
        val otp = server.lastOtp(mobile)!!.toInt()
        val customer = api.verifyOTP("t", "device", hashMapOf("mobile" to mobile, "otp" to otp)).execute().body()
        prefs.putString("user_details_pref", Gson().toJson(customer))
        prefs.putString("saved_pin_code_key", pin)
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get()

    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** Waits (as [waitFor]) until [get] gives a value, and returns it. */
    fun <T : Any> waitForValue(get: () -> T?): T {
        var value: T? = null
        waitFor { get().also { value = it } != null }
        return value!!
    }

    /** What the server logged (one line per request it answered) while [block] ran. */
    fun serverLogDuring(block: () -> Unit): String {
        val out = System.out
        val log = ByteArrayOutputStream()
        System.setOut(PrintStream(log, true))
        try { block() } finally { System.setOut(out) }
        return log.toString()
    }

    val api get() = ApiClient.getApiInterface()!!
    val authToken: String get() = Gson().fromJson(prefs.getString("user_details_pref", ""), CustomerDetailsModel::class.java).token

    /** Server-side set-up through the app's API, as the app sends it: one 500 g pack of each variant. */
    fun addToCart(vararg variants: Int) = variants.forEach {
        api.addToCart("t", authToken, 1, AddToCartModel(AdditionalData(zip_code = "600001"), "WHOLE", 1, 500, it)).execute()
    }

    fun addAddress(name: String = "Asha"): Int = api.addNewAddress("t", authToken,
        AddNewAddressModel("Chennai", "9876543210", true, name, "TN", "600001", null, null, "12 Beach Road", "Near lighthouse", null, null)
    ).execute().body()!!.id

    fun placeOrder(addressId: Int, mode: String = "COD") =
        api.placeOrder("t", authToken, 1, hashMapOf<Any, Any>("payment_mode" to mode, "address_id" to addressId)).execute()

    /** The message of the latest (androidx) AlertDialog, or null. */
    fun dialogText(): String? = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** Scrolls to row [i], lays the list out and returns the row's view. */
    fun RecyclerView.row(i: Int): View {
        scrollToPosition(i); measure(0, 0); layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }
}
