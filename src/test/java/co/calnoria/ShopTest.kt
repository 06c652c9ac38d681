package co.calnoria

import android.app.Activity
import android.content.Intent
import android.os.Looper
import co.calnoria.activities.BaseActivity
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
import stubs.server.ShopServer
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
}
