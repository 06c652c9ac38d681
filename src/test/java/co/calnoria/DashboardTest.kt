/*
 * Robolectric tests for DashboardActivity: banners, category grid, cart badge, pin change, the
 * navigation drawer, launch-time logging and the category selection animation. Each test goes
 * through open, which caches the server's categories in the same preference the splash screen
 * fills and saves a pin before launching. Started intents pile up on the activity, so helpers
 * drain them in order, and later screens are launched from those intents. Banner data is changed
 * on the server between steps to see the dashboard reload or hide its slider.
 */
package co.calnoria

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import co.calnoria.activities.BaseActivity
import co.calnoria.activities.DashboardActivity
import co.calnoria.activities.HelpSupportActivity
import co.calnoria.activities.ProductDetailsActivity
import co.calnoria.activities.ProductListActivity
import co.calnoria.adapters.CategoryGridAdapter
import co.calnoria.model.AddToCartModel
import co.calnoria.model.AdditionalData
import co.calnoria.model.CustomerDetailsModel
import co.calnoria.model.FishCategoriesModel
import co.calnoria.retrofitapi.ApiClient
import co.calnoria.utils.Constants
import co.calnoria.utils.OTPLoginDialog
import com.google.firebase.installations.FirebaseInstallations
import com.google.gson.Gson
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class DashboardTest : ShopTest() {
    /** Caches the categories as the splash does, saves [pin] and opens the dashboard. */
    private fun open(pin: String, vararg first: FishCategoriesModel): DashboardActivity {
        prefs.putString("saved_pin_code_key", pin)
        val categories = first.toList() + ApiClient.getApiInterface()!!.getFishMainCategories("t").execute().body()!!
        prefs.putString("category_details_pref", Gson().toJson(categories))
        return launch(DashboardActivity::class.java)
    }

    /**
     * Drains the activity's started intents until it reaches one for the given class; if none
     * matches, first throws once nextStarted returns null.
     */
    private fun started(a: Activity, type: Class<*>) = generateSequence { nextStarted(a) }.first { it.component?.className == type.name }

    @Test
    fun dashboardShowsBannersCategoriesAndCartBadgeForThePin() {
        login(pin = "600001")
        val token = Gson().fromJson(prefs.getString("user_details_pref", ""), CustomerDetailsModel::class.java).token
        // A cart item for pin 600001, so the badge is expected to read "1" once the cart loads.
        ApiClient.getApiInterface()!!.addToCart("t", token, 1, AddToCartModel(AdditionalData(zip_code = "600001"), "WHOLE", 1, 500, 1001)).execute()
        val dash = open("600001", FishCategoriesModel("Organic Greens", 9, "")) // never listed
        val grid = dash.findViewById<RecyclerView>(R.id.rv_bannerGrid)
        waitFor { grid.adapter != null && dash.findViewById<TextView>(R.id.tv_cartCount).text == "1" }
        val pager = dash.findViewById<ViewPager2>(R.id.viewpager)
        assertEquals(2, pager.adapter!!.itemCount)
        assertEquals(1, dash.findViewById<RecyclerView>(R.id.rv_bannerGridThree).adapter!!.itemCount)
        grid.row(0).performClick()                       // banner_pos 1 first: the pin's own banner
        assertEquals(104, started(dash, ProductDetailsActivity::class.java).getIntExtra("product_id", -1))
        (pager.getChildAt(0) as RecyclerView).row(0).performClick()
        assertEquals(101, started(dash, ProductDetailsActivity::class.java).getIntExtra("product_id", -1))

        val categories = dash.findViewById<RecyclerView>(R.id.rv_shopByCategory)
        // The "Organic Greens" entry added in open must not appear, while "Chicken" appears twice,
        // so the grid follows the server's list after "All Products".
        assertEquals(listOf("All Products", "Chicken", "Mushroom", "Mutton", "Sea Fish", "Prawns & Crabs", "Chicken"),
            (0 until categories.adapter!!.itemCount).map { categories.row(it).findViewById<TextView>(R.id.tv_title).text.toString() })

        val refresh = dash.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        val shown = grid.adapter
        // SwipeRefreshLayout has no public call that runs its listener, so the private field is
        // read to call onRefresh as a swipe would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // A reload is shown by a new adapter instance on the grid and by the spinner being off.
        waitFor { !refresh.isRefreshing && grid.adapter !== shown }
    }

    @Test
    fun titleChangesThePinAndReloadsBannersProductsAndCoupons() {
        val dash = open("600001")
        val pager = dash.findViewById<ViewPager2>(R.id.viewpager)
        waitFor { pager.adapter?.itemCount == 2 && dash.findViewById<View>(R.id.fab_coupons).visibility == View.VISIBLE }
        dash.findViewById<View>(R.id.text_page_title).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Five digits are rejected with a toast; the six-digit pin below is saved, shown as the
        // title and used to reload.
        dialog.findViewById<EditText>(R.id.et_pinCode).setText("60009")
        dialog.findViewById<View>(R.id.tv_update).performClick()
        assertEquals("Enter a valid Pincode", ShadowToast.getTextOfLatestToast())
        dialog.findViewById<EditText>(R.id.et_pinCode).setText("600099")
        dialog.findViewById<View>(R.id.tv_update).performClick()
        assertEquals("600099", prefs.getString("saved_pin_code_key", null))
        assertEquals("600099", dash.findViewById<TextView>(R.id.text_page_title).text.toString())
        val notice = dash.findViewById<View>(R.id.tv_deliveryInfo)
        // For 600099 the pager shrinks to one banner, the delivery notice appears and the shared
        // coupon list is emptied.
        waitFor { pager.adapter?.itemCount == 1 && notice.visibility == View.VISIBLE && BaseActivity.COUPONS.isEmpty() }
        assertEquals(View.GONE, dash.findViewById<View>(R.id.rv_bannerGridThree).visibility)   // 600001's banner is gone

        // Keeps only banners tied to at least one pin, so 110001 matches no banner.
        server.banners = server.banners.filter { (it["banner_zipcodes"] as List<*>).isNotEmpty() }   // none for 110001
        dash.findViewById<View>(R.id.text_page_title).performClick()
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.et_pinCode).setText("110001")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_update).performClick()
        waitFor { pager.adapter == null }
        // The slider container is hidden only after a delay, so the main looper is run 5 seconds
        // ahead before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))   // past the slider's delay
        assertEquals(View.GONE, dash.findViewById<View>(R.id.fm_viewPager).visibility)
    }

    @Test
    fun drawerOpensStaticPagesStoreLinkAllProductsAndSignIn() {
        val dash = open("600099")
        // Discards the intents started during launch, so each later tap's nextStarted returns the
        // intent from that tap.
        generateSequence { nextStarted(dash) }.count()
        // Clicks a view and returns the intent the click started, failing if none was started.
        fun tap(view: View): Intent { view.performClick(); return nextStarted(dash)!! }
        fun tap(id: Int) = tap(dash.findViewById<View>(id))
        // Launches the activity named in an intent, with that intent.
        fun page(i: Intent) = launch(Class.forName(i.component!!.className).asSubclass(Activity::class.java), i)

        val help = launch(HelpSupportActivity::class.java, tap(R.id.ln_help))
        assertEquals("Help & Support", help.findViewById<TextView>(R.id.text_page_title).text.toString())
        // Three drawer rows and the view tagged "TC" each open a page whose WebView must load the
        // expected address; two of them expect the same terms address.
        val pages = mapOf(tap(R.id.ln_aboutUs) to "https://www.harbor-market.example/about-us_app",
            tap(R.id.ln_privacyPolicy) to "https://www.seafood-store.example/privacy-policy_app",
            tap(R.id.ln_termsConditions) to "https://www.seafood-store.example/terms-conditions_app",
            tap(dash.window.decorView.findViewWithTag<View>("TC")) to "https://www.seafood-store.example/terms-conditions_app")
        for ((intent, url) in pages)
            assertEquals(url, shadowOf(page(intent).findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        val all = tap(R.id.ln_allProducts)
        assertEquals(ProductListActivity::class.java.name, all.component!!.className)
        assertEquals("All Products", all.getStringExtra("page_title"))
        // Rate Us and Check for Update both send an ACTION_VIEW intent to the app's store page.
        for (row in listOf(R.id.ln_rateUs, R.id.ln_checkForUpdate)) with(tap(row)) {
            assertEquals(Intent.ACTION_VIEW, action)
            assertEquals("https://play.google.com/store/apps/details?id=co.calnoria", dataString)
        }
        dash.findViewById<View>(R.id.ln_signIn).performClick()
        // With no login, the Sign In row opens the OTP login dialog.
        assertTrue(ShadowDialog.getLatestDialog() is OTPLoginDialog)
    }

    @Test
    fun dashboardLogsTheVisitStoresTheDeviceTokenAsksForNotificationsAndFindsNoUpdate() {
        // Emptying the token first means the later equality check can pass only if the dashboard
        // fetched and stored a token.
        Constants.FIREBASE_DEVICE_TOKEN = ""
        val dash = open("600001")
        waitFor { ShadowLog.getLogsForTag("FirebaseAnalytics").isNotEmpty() && dash.findViewById<ViewPager2>(R.id.viewpager).adapter != null }
        // One screen_view is logged, naming the dashboard and pin, with nothing after "Mob:"
        // because no user is logged in.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").single().msg.matches(Regex("screen_view \\{screen_name=.* Dashboard - 600001 - Mob:}")))
        assertEquals("Visited Homepage: GUEST", ShadowLog.getLogsForTag("AppEventsLogger").single().msg)
        assertEquals(FirebaseInstallations.getInstance().getToken(false).result.token, Constants.FIREBASE_DEVICE_TOKEN)
        // Launch must also request the notification permission and must not finish the dashboard,
        // which an update check would do.
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(dash).lastRequestedPermission.requestedPermissions)
        assertFalse(dash.isFinishing)
    }

    @Test
    fun selectionAnimationLeavesARowReusedOnceTheSelectionMoves() {
        val categories = open("600001").findViewById<RecyclerView>(R.id.rv_shopByCategory)
        val adapter = categories.adapter as CategoryGridAdapter
        // Selecting position 0 starts the frame animation on that row's image.
        adapter.setColorCode("#1E88E5", 0)
        val holder = categories.getChildViewHolder(categories.row(0)) as CategoryGridAdapter.ViewHolder
        waitFor { holder.im_frameGif.drawable != null }
        adapter.setColorCode("#1E88E5", 1)
        // After the selection moves to position 1, rebinding the old holder at position 0 must
        // clear its drawable, so a reused row does not keep the animation.
        adapter.onBindViewHolder(holder, 0)
        assertNull(holder.im_frameGif.drawable)
    }
}
