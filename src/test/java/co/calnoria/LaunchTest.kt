/*
 * Robolectric tests for AcceptPostalCodeActivity, the launcher's splash and pin screen, and for
 * BrowsableActivity, which routes shared links through it. The splash plays a video, caches the
 * category list and then either asks for a pin or hands over to the dashboard. Its check of the
 * saved user depends on the server's answer, so the tests change server state and preferences
 * between launches and read the outcome from preferences, dialogs and started intents.
 */
package co.calnoria

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import co.calnoria.activities.AcceptPostalCodeActivity
import co.calnoria.activities.BrowsableActivity
import co.calnoria.activities.DashboardActivity
import co.calnoria.activities.ProductDetailsActivity
import co.calnoria.model.CustomerDetailsModel
import co.calnoria.retrofitapi.ApiClient
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView

class LaunchTest : ShopTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Runs the splash until it hands over, and returns the intent it started. */
    private fun splashEnds(): Intent {
        val splash = launch(AcceptPostalCodeActivity::class.java)
        waitFor { splash.isFinishing }
        return nextStarted(splash)!!
    }

    @Test
    fun launcherPlaysTheSplashCachesCategoriesAndSavesThePin() {
        login()
        val user = prefs.getString("user_details_pref", "")!!
        // Clears every preference except the saved user, so the splash must ask for a pin.
        prefs.removeAll(); prefs.putString("user_details_pref", user) // logged in, no pin saved yet
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(AcceptPostalCodeActivity::class.java.name, intent.component!!.className)
        val activity = launch(AcceptPostalCodeActivity::class.java, intent)
        val video = shadowOf(activity.findViewById<VideoView>(R.id.video_view))
        val raw = listOf(R.raw.splash_1, R.raw.splash_2, R.raw.splash_3).map { "android.resource://co.calnoria/$it" }
        // The video is one of three raw resources, chosen at launch, and must already be playing.
        assertTrue(video.videoURIString in raw)
        assertEquals(ShadowVideoView.START, video.currentVideoState)

        // The pin field appears only after the categories are cached, which the next line checks.
        waitFor { activity.findViewById<LinearLayout>(R.id.ln_continue).visibility == View.VISIBLE }
        assertTrue(prefs.getString("category_details_pref", "")!!.contains("Sea Fish"))
        val pin = activity.findViewById<EditText>(R.id.et_pin)
        // Five digits only give a toast and start nothing; six digits are saved and open the
        // dashboard.
        pin.setText("60000")
        activity.findViewById<Button>(R.id.bt_continue).performClick()
        assertEquals("Enter pin code.", ShadowToast.getTextOfLatestToast())
        assertNull(nextStarted(activity))
        pin.setText("600001")
        activity.findViewById<Button>(R.id.bt_continue).performClick()
        assertEquals("600001", prefs.getString("saved_pin_code_key", null))
        assertEquals(DashboardActivity::class.java.name, nextStarted(activity)!!.component!!.className)
    }

    @Test
    fun savedUserIsKeptReplacedRefusedOrCleared() {
        login()
        val saved = prefs.getString("user_details_pref", "")
        assertEquals(DashboardActivity::class.java.name, splashEnds().component!!.className)
        // The server answers 200 for an unchanged customer, and the saved JSON stays exactly as it
        // was.
        assertEquals(saved, prefs.getString("user_details_pref", ""))   // 200 keeps it

        val token = Gson().fromJson(saved, CustomerDetailsModel::class.java).token
        // Changing the name on the server makes the next check answer 201 with fresh details,
        // which replace the saved user.
        ApiClient.getApiInterface()!!.updateCustomerDetails("t", token, hashMapOf("name" to "Asha")).execute()
        splashEnds()
        assertEquals("Asha", Gson().fromJson(prefs.getString("user_details_pref", ""), CustomerDetailsModel::class.java).name) // 201

        // A minimum version above the app's makes the check answer 403, which shows an update
        // dialog and keeps the splash open.
        server.minAppVersion = 99                                          // 403
        val old = launch(AcceptPostalCodeActivity::class.java)
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        val msg = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text
        assertTrue(msg.startsWith("A new version of this application is available"))
        assertFalse(old.isFinishing)

        server.minAppVersion = 1                                           // 401: data cleared, pin asked
        // Swapping the token inside the saved JSON makes the check answer 401, which clears the
        // user and the pin and shows the pin prompt.
        prefs.putString("user_details_pref", saved!!.replace(token, "stale"))
        val cleared = launch(AcceptPostalCodeActivity::class.java)
        waitFor { cleared.findViewById<LinearLayout>(R.id.ln_continue).visibility == View.VISIBLE }
        assertEquals("", prefs.getString("user_details_pref", ""))
        assertNull(prefs.getString("saved_pin_code_key", null))
    }

    @Test
    fun shareLinkGoesThroughTheSplashToTheProduct() {
        prefs.putString("saved_pin_code_key", "600001")
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.shop.example/product?ref=102")).addCategory(Intent.CATEGORY_BROWSABLE)
        // A browsable VIEW link to a product page must resolve to BrowsableActivity.
        assertEquals(BrowsableActivity::class.java.name, app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
        val link = launch(BrowsableActivity::class.java, view)
        val splash = launch(AcceptPostalCodeActivity::class.java, nextStarted(link)!!)
        waitFor { splash.isFinishing }
        // The intent chain runs from link to splash to dashboard, which then starts product
        // details for the ref number 102.
        val dashboard = launch(DashboardActivity::class.java, nextStarted(splash)!!)
        val details = generateSequence { nextStarted(dashboard) }.first { it.component?.className == ProductDetailsActivity::class.java.name }
        assertEquals(102, details.getIntExtra("product_id", -1))
        // A non-numeric ref still starts the splash, but its intent carries no usable product id,
        // so reading it gives the default -1.
        val bad = launch(BrowsableActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://www.shop.example/product?ref=x")))
        assertEquals(-1, nextStarted(bad)!!.getIntExtra("product_id", -1))
    }
}
