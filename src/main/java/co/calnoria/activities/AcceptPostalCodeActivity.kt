/*
 * Runs the launch screen. It plays a muted, looping splash video chosen by weighted chance,
 * fetches the main categories into preferences, and after a 5.7 second delay checks the saved
 * customer with the server. The flags isCatFetchComplete and isUserValidated are set by these
 * steps, and setupView goes on only once both are true, so whichever step finishes last moves the
 * screen forward. If a six-character pin code is saved, the screen opens DashboardActivity;
 * otherwise it shows the pin entry form, whose Continue button stores the code and opens the
 * dashboard.
 */
package co.calnoria.activities

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import co.calnoria.R
import co.calnoria.model.FishCategoriesModel
import co.calnoria.retrofitapi.ApiClient
import co.calnoria.retrofitapi.ApiInterface

import com.google.gson.Gson
import com.google.gson.JsonObject

import `in`.shrinathbhosale.preffy.Preffy

import java.net.HttpURLConnection
import java.util.ArrayList
import java.util.HashMap

import kotlin.random.Random

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response


/**
 * Splash screen that validates the saved user, loads the categories and
 * asks for a pin code when none is saved yet.
 */
class AcceptPostalCodeActivity : BaseActivity() {

    /**
     * Set true when there is no token to check, or when the validation request gets any response;
     * until then setupView returns early.
     */
    var isUserValidated: Boolean = false
    var displayMetrics = DisplayMetrics()
    /**
     * Set by both category callbacks, on success and on failure, so a failed fetch does not hold
     * the screen back.
     */
    var isCatFetchComplete = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        setContentView(R.layout.activity_accept_postal_code)
        findViewById<FrameLayout>(R.id.fm_oldSplash).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rl_main).visibility = View.VISIBLE

        // The 5.7 second wait lets the splash video play before any navigation, while the category
        // fetch started below already runs meanwhile.
        Handler(Looper.getMainLooper()).postDelayed({
            // Only a saved customer with a token is checked with the server; without either, the
            // user counts as validated at once.
            if (getCustomerDetails() != null) {
                if (getCustomerDetails()?.token != null) {
                    checkUserValidation()
                } else {
                    isUserValidated = true
                    setupView()
                }
            } else {
                isUserValidated = true
                setupView()
            }

            // Accepts exactly six characters, testing only the length, then saves them under
            // saved_pin_code_key and opens the dashboard.
            findViewById<Button>(R.id.bt_continue).setOnClickListener {
                if (findViewById<EditText>(R.id.et_pin).text.toString().length == 6) {
                    sharedPref.putString("saved_pin_code_key", findViewById<EditText>(R.id.et_pin).text.toString())
                    openDashBoard()
                } else {
                    Toast.makeText(this, "Enter pin code.", Toast.LENGTH_LONG).show()
                }
            }
        }, 5700)

        getFishCategories()

        setupVideo()
    }

    private fun getRandomVideo(): Int {
        val resource: Int
        // Each key counts how often its video has been favoured and starts at "0" when missing; a
        // stored value that is not a number makes toInt throw.
        var one = sharedPref.getString("screen_one", "0")?.toInt()!!
        var two = sharedPref.getString("screen_two", "0")?.toInt()!!
        var three = sharedPref.getString("screen_three", "0")?.toInt()!!

        // Subtracts the smallest of the three counts from all of them, so 3, 1, 2 becomes 2, 0, 1
        // and only the differences between the videos remain.
        while (one > 0 && two > 0 && three > 0) {
            one--
            two--
            three--
        }

        // Every count rises by one and is stored before a video is chosen, and the chosen one is
        // then stored one higher again below.
        one++
        two++
        three++
        sharedPref.putString("screen_one", one.toString())
        sharedPref.putString("screen_two", two.toString())
        sharedPref.putString("screen_three", three.toString())

        // Each weight starts at 100 and is halved by integer division once per count, so a video
        // picked more often gets a smaller share; a count of 3 gives 100, 50, 25, 12.
        var weightOne : Int = 100
        var weightTwo : Int = 100
        var weightThree = 100

        var i = 1
        while (i <= one) {
            weightOne /= 2
            i++
        }

        i = 1
        while (i <= two) {
            weightTwo /= 2
            i++
        }

        i = 1
        while (i <= three) {
            weightThree /= 2
            i++
        }

        // nextInt excludes its upper bound. With counts 1, 1, 1 the weights are 50, 50, 50 and
        // random falls in 1..149: 1..49 picks the first video, 50..99 the second, and 100..149 the
        // third.
        val random = Random.nextInt(1, (weightOne + weightTwo + weightThree))
        if (random in 1 until weightOne) {
            sharedPref.putString("screen_one", (one + 1).toString())
            findViewById<RelativeLayout>(R.id.rl_main).setBackgroundColor(Color.parseColor("#e36913"))
            resource = R.raw.splash_1
        } else if (random in weightOne until weightOne + weightTwo) {
            sharedPref.putString("screen_two", (two + 1).toString())
            findViewById<RelativeLayout>(R.id.rl_main).setBackgroundColor(Color.parseColor("#bb2829"))
            resource = R.raw.splash_2
        }else {
            sharedPref.putString("screen_three", (three + 1).toString())
            findViewById<RelativeLayout>(R.id.rl_main).setBackgroundColor(Color.parseColor("#bb2829"))
            resource = R.raw.splash_3
        }

        return resource
    }

    private fun setupVideo() {
        // Builds an android.resource URI from the package name and the raw resource id so that
        // VideoView can play the bundled clip.
        val videoPath: String = "android.resource://" + packageName + "/" + getRandomVideo()
        findViewById<VideoView>(R.id.video_view).setVideoURI(Uri.parse(videoPath))
        findViewById<VideoView>(R.id.video_view).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        findViewById<VideoView>(R.id.video_view).setAudioFocusRequest(0)
        // Muting and looping happen in the prepared callback because the MediaPlayer is only
        // handed over once the video is prepared; setAudioFocusRequest(0) above stops playback
        // from requesting audio focus.
        findViewById<VideoView>(R.id.video_view).setOnPreparedListener { mp ->
            mp.setVolume(0F, 0F)
            mp.isLooping = true
        }
        findViewById<VideoView>(R.id.video_view).start()
    }

    /**
     * Setting main view based on pincode
     */
    fun setupView() {
        // If the categories are not loaded yet, another fetch starts and its callback calls
        // setupView again, so each early call can send one more request.
        if (!isCatFetchComplete) {
            getFishCategories()
            return
        }
        // Does nothing until validation is done; the validation callback or the delayed check
        // calls setupView again.
        if (!isUserValidated) {
            return
        }

        // A pin counts as saved only when it has exactly six characters, and either branch waits
        // 350 ms before acting.
        if (getSavedPinCode() != null && (getSavedPinCode()?.length == 6)) {
            // User already entered a pin code, directly go to dashboard
            Handler(Looper.getMainLooper()).postDelayed({
                openDashBoard()
            }, 350)
        } else {
            // Get pincode from user
            Handler(Looper.getMainLooper()).postDelayed({
                // Swaps the video screen for the pin entry screen: the continue row appears, the
                // spinner hides, and rl_main gives way to fm_oldSplash.
                findViewById<LinearLayout>(R.id.ln_continue).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                findViewById<FrameLayout>(R.id.fm_oldSplash).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.rl_main).visibility = View.GONE
            }, 350)
        }
    }

    private fun openDashBoard() {
        val intent = Intent(this, DashboardActivity::class.java)

        // Passes a product_id extra from the launching intent on to the dashboard, using -1 if
        // that extra is not an int.
        if (this.intent.hasExtra("product_id")) {
            intent.putExtra("product_id", this.intent.getIntExtra("product_id", -1))
        }

        startActivity(intent)
        // Cross-fades between the screens, and finish removes the splash so that Back from the
        // dashboard does not return to it.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish()
    }

    /**
     * Method to fetch fish categories from server
     */
    private fun getFishCategories() {
        val apiInterface: ApiInterface? = ApiClient.getApiInterface()
        val call: Call<ArrayList<FishCategoriesModel>>? = apiInterface?.getFishMainCategories("eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9")
        call?.enqueue(object : Callback<ArrayList<FishCategoriesModel>?> {
            override fun onResponse(call: Call<ArrayList<FishCategoriesModel>?>, response: Response<ArrayList<FishCategoriesModel>?>) {
                // Any response, even an error code, marks the fetch complete. The list is saved as
                // JSON under category_details_pref only when it has at least one entry, so an
                // empty or failed reply keeps the categories saved earlier.
                isCatFetchComplete = true
                if (response.isSuccessful) {
                    response.body()?.let { data ->
                        if (data.size > 0) {
                            val gson = Gson()
                            val json: String = gson.toJson(response.body())
                            sharedPref.putString("category_details_pref", json)
                        }
                    }
                }
                setupView()
            }

            override fun onFailure(call: Call<ArrayList<FishCategoriesModel>?>, t: Throwable) {
                isCatFetchComplete = true
                setupView()
                t.printStackTrace()
            }
        })
    }

    /**
     * Validate if user exists or valid on server
     */
    private fun checkUserValidation() {
        var parameters: HashMap<String, Any> = HashMap<String, Any>()
        // Called only when saved details with a token exist, and the !! throws if those details
        // have no id.
        parameters["user_id"] = getCustomerDetails()?.id!!
        parameters["role"] = "CUSTOMER"

        val apiInterface: ApiInterface? = ApiClient.getApiInterface()
        val call: Call<JsonObject>? = apiInterface?.validateUser("eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9", getCustomerDetails()?.token, getAppVersionCode(), parameters)
        call?.enqueue(object : Callback<JsonObject?> {
            override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                isUserValidated = true
                // A 200 proceeds, and a 201 also stores the returned JSON body as the new user
                // details. A 403 shows the update message and never calls setupView, so the screen
                // stays on the splash. Any other code calls removeAll on sharedPref and then
                // proceeds.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    setupView()
                } else if (response.code() == HttpURLConnection.HTTP_CREATED) {
                    Preffy.getInstance(this@AcceptPostalCodeActivity).putString("user_details_pref", response.body().toString())
                    setupView()
                } else if (response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
                    showErrorDialog("A new version of this application is available in Google Play Store. Please update/download the latest version.")
                } else {
                    sharedPref.removeAll()
                    setupView()
                }
            }

            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                t.printStackTrace()
                // After a network failure the user cannot continue: the dialog is not cancelable
                // and both buttons close the whole task, with Log out first clearing sharedPref.
                val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this@AcceptPostalCodeActivity)
                dialogBuilder.setTitle("Unable to validate your account")
                val messageText = "●  Check your internet connection.\n●  Or you may try after sometime.\n●  Alternatively you may log out."
                dialogBuilder.setMessage(messageText)
                dialogBuilder.setPositiveButton("Log out") { dialog, _ ->
                    dialog.dismiss()
                    this@AcceptPostalCodeActivity.sharedPref.removeAll()
                    finishAffinity()
                }
                dialogBuilder.setNegativeButton("Close") { dialog, _ ->
                    finishAffinity()
                    dialog.dismiss()
                }
                val alertDialog = dialogBuilder.create()
                alertDialog.setCancelable(false)
                alertDialog.show()

                // The message view exists only after show(), so the styling must come after it,
                // and Resources.getFont needs API 26, which is why the version is checked.
                val tv: TextView = alertDialog.findViewById<TextView>(android.R.id.message) as TextView
                tv.textSize = 14F
                tv.setTextColor(ContextCompat.getColor(this@AcceptPostalCodeActivity, R.color.text_color_primary))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val typeface: Typeface? = resources.getFont(R.font.open_sans)
                    if (typeface != null) {
                        tv.typeface = typeface
                    }
                }
            }
        })
    }
}
