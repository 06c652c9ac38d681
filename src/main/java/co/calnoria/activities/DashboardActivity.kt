/*
 * Builds the shop's home screen. It loads banner sections from the server and keeps only those
 * that match the saved pin code. It fills a category grid from a cached JSON list or from the
 * network, and rotates a theme of text colour plus background image on a countdown timer. Drawer
 * and header actions either open other screens or, for account-bound screens, ask for an OTP login
 * first. Coupons, the cart badge, the delivery notice and in-app update checks are refreshed in
 * onCreate, onResume, on swipe-to-refresh and after a pin code change. The category list, the
 * theme index and the "more below" flag are fields shared between the timer, the adapters and the
 * scroll handlers.
 */
package co.calnoria.activities

import android.Manifest
import android.app.NotificationManager
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.CompositePageTransformer
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2

import co.calnoria.R
import co.calnoria.adapters.BannerGridAdapter
import co.calnoria.adapters.BannerThreeGridAdapter
import co.calnoria.adapters.CategoryGridAdapter
import co.calnoria.adapters.ViewpagerBannerAdapter
import co.calnoria.model.CouponListModel
import co.calnoria.model.DashBoardDetails
import co.calnoria.model.FishCategoriesModel
import co.calnoria.model.ProductListObject
import co.calnoria.model.SearchProductReqModel
import co.calnoria.retrofitapi.ApiClient
import co.calnoria.utils.CouponListDialog
import co.calnoria.utils.OTPLoginDialog

import com.facebook.appevents.AppEventsLogger
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.ActivityResult.RESULT_IN_APP_UPDATE_FAILED
import com.google.android.play.core.install.model.AppUpdateType.IMMEDIATE
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Extends BaseActivity. The shared preferences, customer details, saved pin code, the static cart
 * and the coupon list used here all come from that base class.
 */
class DashboardActivity : BaseActivity() {

    /**
     * Created in onCreate before checkUpdate runs, and read again in every onResume. onCreate
     * always precedes onResume, so the lateinit is set by then.
     */
    private lateinit var appUpdateManager: AppUpdateManager
    /**
     * Runs on the main looper. getBannersAndData removes sliderRunnable from this handler when no
     * banner matches the pin code.
     */
    lateinit var sliderHandler: Handler
    /**
     * Nullable so that onDestroy can cancel it with a safe call.
     */
    private var countdownTimer: CountDownTimer? = null
    /**
     * Starts true and is set false on the first tick that finds the delivery banner on screen.
     * After that, showMoreButton does nothing, so the "more items" card stays hidden for the rest
     * of this activity's life.
     */
    private var MORE_BELOW_FLAG = true

    /**
     * Index into both colors and homeBGImg, and it is also passed to the category adapter. Each
     * timer tick uses the current value, then advances it and wraps it to 0 when it reaches
     * colors.size.
     */
    var pos = 0

    // Moves the banner slider to the next page, wrapping back to the first one
    var sliderRunnable: Runnable = Runnable {
        // Wraps from the last banner back to the first. It is cancelled wherever the pager's
        // adapter is dropped.
        if (findViewById<ViewPager2>(R.id.viewpager).currentItem == findViewById<ViewPager2>(R.id.viewpager).adapter?.itemCount!! - 1)
            // Example: with 5 slider pages, item 4 goes back to 0, and any item n below 4 goes to
            // n + 1.
            findViewById<ViewPager2>(R.id.viewpager).currentItem = 0
        else
            findViewById<ViewPager2>(R.id.viewpager).currentItem =
                findViewById<ViewPager2>(R.id.viewpager).currentItem + 1
    }
    /**
     * Nine text and tint colours, paired by index with homeBGImg. pos wraps on this array's size
     * and indexes both arrays, so the two must keep the same length. Each entry must be a format
     * that Color.parseColor accepts.
     */
    val colors = arrayOf(
        "#F8CB2E",
        "#ddb690",
        "#f6ee4f",
        "#445d0e",
        "#d2d6d7",
        "#D6D5D6",
        "#D3D8D4",
        "#181C1A",
        "#FEC780",

        )
    /**
     * Background drawables for the theme rotation. Entry i is shown together with colors[i].
     */
    val homeBGImg = arrayOf(
        R.drawable.home_1,
        R.drawable.home_2,
        R.drawable.home_3,
        R.drawable.home_4,
        R.drawable.home_5,
        R.drawable.home_6,
        R.drawable.home_7,
        R.drawable.home_8,
        R.drawable.home_9,
    )


    /**
     * Filled from the default display in onCreate. setBgImage measures into its own local
     * DisplayMetrics instead.
     */
    var displayMetrics: DisplayMetrics = DisplayMetrics()


    /**
     * Replaced every time setupGridCategoryAdapter runs. Code that updates the list calls
     * notifyDataSetChanged through this reference, so the calls reach whichever adapter is
     * current.
     */
    var fishMainCategoriesAdapter: CategoryGridAdapter? = null
    /**
     * Handed to the adapter by reference. Every load uses clear and addAll or add on this same
     * object, so the adapter sees the changes without being rebuilt.
     */
    var fishMainCategoryList: ArrayList<FishCategoriesModel> = ArrayList()
    private var bannerData: ArrayList<DashBoardDetails> = ArrayList()

    /**
     * Assigned in onCreate before the delayed screen-view event needs it.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * The order matters here. setContentView comes before any findViewById. The category adapter
     * is created before the cached list is loaded, so notifyDataSetChanged has an adapter to
     * reach. appUpdateManager is created before checkUpdate uses it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the layout draw behind the status bar while keeping its insets stable.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        setContentView(R.layout.activity_dashboard)

        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = Firebase.analytics

        // Logs the screen view one second after creation, including the pin code and the mobile
        // number. A guest gets an empty mobile part.
        Handler(Looper.getMainLooper()).postDelayed({
            logEvent("Tidecart Dashboard - " + getSavedPinCode() + " - Mob:" + (getCustomerDetails()?.mobile ?: ""))
        },1000)

        // When launched with a product_id extra, opens that product's details on top while the
        // dashboard keeps setting itself up underneath. getIntExtra yields -1 if the extra is not
        // an int.
        if (intent.hasExtra("product_id")) {
            val productIntent = Intent(this, ProductDetailsActivity::class.java)
            productIntent.putExtra("product_id", intent.getIntExtra("product_id", -1))
            startActivity(productIntent)
        }

        // Registers the scroll listener that hides the "more items" card.
        checkNestedScrollviewScrolling()
        // The card starts hidden. Only timer ticks can show it.
        hideMoreButton()
        startCountdownTimer()

        appUpdateManager = AppUpdateManagerFactory.create(this)
        sliderHandler = Handler(Looper.getMainLooper())
        setDoubleBackPressEnabled(true)
        getCartItems(findViewById(R.id.tv_cartCount))
        findViewById<TextView>(R.id.text_page_title).text = getSavedPinCode()
        // Hidden until getProductCountForPinCode reports that no products match the pin code.
        findViewById<TextView>(R.id.tv_deliveryInfo).visibility = View.GONE

        setupOnClickEvents()

        // Must run before the cached categories are loaded below, so that their
        // notifyDataSetChanged reaches this adapter.
        setupGridCategoryAdapter()
        getBannersAndData()

        // A missing key returns the default "". That sends the code to the network fetch, and a
        // cached list takes the else branch.
        val savedCategories = sharedPref.getString("category_details_pref", "")
        if (savedCategories == "") {
            getFishCategories()
        } else {
            // A TypeToken keeps the generic list type so that Gson can build FishCategoriesModel
            // items.
            val categoryListType = object : TypeToken<List<FishCategoriesModel?>?>() {}.type
            fishMainCategoryList.clear()
            fishMainCategoryList.addAll(Gson().fromJson(savedCategories, categoryListType))
            // Each add goes to index 0, so these four end up in reverse order of the calls. The
            // list then reads All Products, Chicken, Mushroom, Mutton, followed by the cached
            // categories. All four use id -1. Only this cached path adds them; getFishCategories
            // fills the list straight from the response.
            fishMainCategoryList.add(0, FishCategoriesModel("Mutton", -1, ""))
            fishMainCategoryList.add(0, FishCategoriesModel("Mushroom", -1, ""))
            fishMainCategoryList.add(0, FishCategoriesModel("Chicken", -1, ""))
            fishMainCategoryList.add(0, FishCategoriesModel("All Products", -1, ""))
            // Drops every category whose name contains "organic", ignoring case. Matches are
            // collected first and removed afterwards, so the list is not changed while the for
            // loop walks it.
            val categoriesToRemove = ArrayList<FishCategoriesModel>()
            for (category in fishMainCategoryList) {
                if (category.category.contains("organic", true))
                    categoriesToRemove.add(category)
            }
            if (categoriesToRemove.isNotEmpty())
                fishMainCategoryList.removeAll(categoriesToRemove)
            fishMainCategoriesAdapter?.notifyDataSetChanged()
        }

        // A pull reloads banners and coupons and builds a new category adapter over the same list.
        // Categories are not fetched again.
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener {
            getBannersAndData()
            getCoupons()
            setupGridCategoryAdapter()
        }

        // Starts an immediate update flow if the store reports a newer version.
        checkUpdate()

        try {
            // Spins the coupon button one full turn every 7 seconds, forever, at constant speed.
            // The pivot is an absolute 58 by 58 pixels from the view's top-left. Any exception
            // here is swallowed, so the screen still opens without the spin.
            val rotateAnim = RotateAnimation(
                0f, 360f,
                Animation.ABSOLUTE,
                58f,
                Animation.ABSOLUTE,
                58f
            )
            rotateAnim.interpolator = LinearInterpolator()
            rotateAnim.repeatCount = Animation.INFINITE
            rotateAnim.duration = 7000L
            findViewById<ImageView>(R.id.fab_coupons).startAnimation(rotateAnim)
        } catch (e: Exception) {
        }

        // When the server returns coupons, this shows the coupon button and opens the coupon
        // dialog.
        getCoupons()

        // The event name carries the customer's mobile number, or GUEST when there is none.
        val logger = AppEventsLogger.newLogger(this)
        if (getCustomerDetails()?.mobile != null)
            logger.logEvent("Visited Homepage: ${getCustomerDetails()?.mobile ?: null}")
        else
            logger.logEvent("Visited Homepage: GUEST")

    }


    /**
     * Sends a "screen_view" analytics event whose only parameter is screen_name.
     */
    private fun logEvent(screenName: String) {
        val bundle = Bundle()
        bundle.putString("screen_name", screenName)
        firebaseAnalytics.logEvent("screen_view", bundle)
    }

    private fun startCountdownTimer() {
        // Runs for 300000 ms with a tick every 4500 ms, about 66 ticks. That cycles the 9 themes
        // roughly seven times, then the theme stops changing. onDestroy cancels it.
        countdownTimer = object : CountDownTimer(300000, 4500) {
            // On each tick, applies theme pos, rebinds the banner pages, updates the "more" card,
            // then advances pos.
            override fun onTick(millisUntilFinished: Long) {
                setBgImage(colors[pos], homeBGImg[pos])
                fishMainCategoriesAdapter?.setColorCode(colors[pos],pos)
                // Rebinds every banner page so they redraw while the theme changes.
                findViewById<ViewPager2>(R.id.viewpager).adapter?.notifyDataSetChanged()
                // Seeing the delivery banner hides the card and clears the flag for good.
                // Otherwise the card may reappear on later ticks.
                if (isViewVisible(findViewById(R.id.banner_delivery))) {
                    MORE_BELOW_FLAG = false
                    hideMoreButton()
                } else {
                    // 299000 - 3500 = 295500. The card can only show on a tick with less than
                    // 295500 ms left, which means more than 4.5 s after the timer started.
                    if (millisUntilFinished < 299000 - 3500)
                        showMoreButton()
                }

                // Example: after the tick that uses pos 8, pos becomes 9, which equals
                // colors.size, so it resets to 0.
                pos++
                if (pos == colors.size) {
                    pos = 0
                }
            }

            override fun onFinish() {

            }
        }.start()
    }

    /**
     * Swaps the background image and sizes it to the full screen width at the drawable's own
     * aspect ratio. It then tints the header texts and icons with colorCode.
     */
    private fun setBgImage(colorCode: String, bgResource: Int) {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels
        val imageView = findViewById<ImageView>(R.id.im_homeBG)

        // The alpha is already 1, so this 50 ms animation only delays the image swap in its end
        // action. The new layout size below is applied at once, before the swap.
        imageView.animate()
            .alpha(1.0f)
            .setDuration(50)
            .withEndAction {
                imageView.setImageResource(bgResource)
                imageView.animate()
                    .alpha(1f)
                    .setDuration(50)
            }

        val drawable = resources.getDrawable(bgResource)
        // Example: a screen 1080 px wide and a drawable 1080 by 1920 give an aspect ratio of
        // 0.5625 and a height of 1920 px.
        val aspectRatio = drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight.toFloat()
        val height = (width / aspectRatio).toInt()
        imageView.layoutParams = FrameLayout.LayoutParams(width, height)

        findViewById<TextView>(R.id.tv_cartCount).setTextColor(Color.parseColor(colorCode))
        findViewById<TextView>(R.id.text_page_title).setTextColor(Color.parseColor(colorCode))
        findViewById<TextView>(R.id.tv_deliverTo).setTextColor(Color.parseColor(colorCode))
        // Index 0 of compoundDrawables is the left drawable. getOrNull skips tinting when the
        // array has no such entry, and the safe call skips it when the slot is empty.
        findViewById<TextView>(R.id.text_page_title).compoundDrawables.getOrNull(0)?.setTint(Color.parseColor(colorCode))
        ImageViewCompat.setImageTintList(findViewById(R.id.image_back_button), ColorStateList.valueOf(Color.parseColor(colorCode))
        )
        ImageViewCompat.setImageTintList(
            findViewById(R.id.im_search), ColorStateList.valueOf(Color.parseColor(colorCode))
        )
        ImageViewCompat.setImageTintList(
            findViewById(R.id.im_cart), ColorStateList.valueOf(Color.parseColor(colorCode))
        )

    }

    /**
     * Wires every header, drawer and floating button. Drawer entries that need an account use the
     * same test as the cart icon: customer details exist and carry a token. Each of these hands
     * the OTP dialog its own success callback class.
     */
    private fun setupOnClickEvents() {
        findViewById<ImageButton>(R.id.image_back_button).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        }

        findViewById<TextView>(R.id.text_page_title).setOnClickListener {
            showUpdatePinDialog()
        }

        findViewById<ImageButton>(R.id.im_search).setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }

        findViewById<FrameLayout>(R.id.fm_cart).setOnClickListener {
            // Logged in means customer details exist and carry a token. Otherwise the OTP dialog
            // opens, and a successful login refreshes the drawer labels and the cart badge, so the
            // user has to tap again.
            if (getCustomerDetails() != null && getCustomerDetails()?.token != null)
                startActivity(Intent(this, CartListActivity::class.java))
            else
                OTPLoginDialog(this, DashboardActivityCartLoginSuccess(this)).show()
        }


        // Same login test as the cart icon. The drawer is closed only on the logged-in path, so it
        // stays open behind the OTP dialog.
        findViewById<LinearLayout>(R.id.ln_cart).setOnClickListener {
            if (getCustomerDetails() != null && getCustomerDetails()?.token != null) {
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.LEFT)
                startActivity(Intent(this, CartListActivity::class.java))
            } else
                OTPLoginDialog(this, DashboardActivityDrawerCartLoginSuccess(this)).show()


        }

        // The address list needs a login. Guests get the OTP dialog with the addresses callback.
        findViewById<LinearLayout>(R.id.ln_address).setOnClickListener {
            if (getCustomerDetails() != null && getCustomerDetails()?.token != null) {
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.LEFT)
                startActivity(Intent(this, MyAddressListActivity::class.java))
            } else
                OTPLoginDialog(this, DashboardActivityAddressesLoginSuccess(this)).show()

        }

        // The order history needs a login. Guests get the OTP dialog with the orders callback.
        findViewById<LinearLayout>(R.id.ln_myOrder).setOnClickListener {
            if (getCustomerDetails() != null && getCustomerDetails()?.token != null) {
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.LEFT)
                startActivity(Intent(this, MyOrderListActivity::class.java))
            } else
                OTPLoginDialog(this, DashboardActivityOrdersLoginSuccess(this)).show()

        }

        findViewById<LinearLayout>(R.id.ln_help).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.LEFT)
            startActivity(Intent(this, HelpSupportActivity::class.java))
        }
        // Opens the store listing for this app's package. If no app can handle the view intent,
        // the ActivityNotFoundException is ignored and nothing happens.
        findViewById<LinearLayout>(R.id.ln_rateUs).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.LEFT)
            try {
                val uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {

            }
        }

        // Does the same as "Rate us": it opens the store listing for this package.
        findViewById<LinearLayout>(R.id.ln_checkForUpdate).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.LEFT)
            try {
                val uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {
            }
        }

        findViewById<LinearLayout>(R.id.ln_myAccount).setOnClickListener {
            if (getCustomerDetails() != null && getCustomerDetails()?.token != null) {
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.LEFT)
                startActivity(Intent(this, MyAccountDetailsActivity::class.java))
            } else
                OTPLoginDialog(this, DashboardActivityMyAccountLoginSuccess(this)).show()

        }

        findViewById<LinearLayout>(R.id.ln_privacyPolicy).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.LEFT)
            startActivity(Intent(this, PrivacyPolicyActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.ln_aboutUs).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.LEFT)
            startActivity(Intent(this, AboutUsActivity::class.java))
        }

        // The delivery notice opens the About Us screen.
        findViewById<TextView>(R.id.tv_deliveryInfo).setOnClickListener {
            startActivity(Intent(this, AboutUsActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.ln_termsConditions).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.LEFT)
            startActivity(Intent(this, TermsAndConditionsActivity::class.java))
        }

        // Opens the product list titled "All Products". No search keyword is passed, unlike
        // onStaticImageClick.
        findViewById<LinearLayout>(R.id.ln_allProducts).setOnClickListener {
            val intent = Intent(this, ProductListActivity::class.java)
            intent.putExtra("page_title", "All Products")
            startActivity(intent)
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        }

        findViewById<TextView>(R.id.tv_viewAll).setOnClickListener {
            viewAllProduct()
        }

        // Does the same as the "My account" entry, but uses its own login callback class.
        findViewById<LinearLayout>(R.id.ln_account).setOnClickListener {
            if (getCustomerDetails() != null && getCustomerDetails()?.token != null) {
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.LEFT)
                startActivity(Intent(this, MyAccountDetailsActivity::class.java))
            } else
                OTPLoginDialog(this, DashboardActivityAccountLoginSuccess(this)).show()
        }

        // Works as a toggle. A logged-in user gets the log-out confirmation, and a guest gets the
        // OTP dialog.
        findViewById<LinearLayout>(R.id.ln_signIn).setOnClickListener {
            if (getCustomerDetails() != null && getCustomerDetails()?.token != null) {
                showLogOutDialog()
            } else
                OTPLoginDialog(this, DashboardActivitySignInLoginSuccess(this)).show()
        }

        // A tap fetches coupons again. getCoupons hides the button first and shows it again only
        // when the server returns coupons, and it then reopens the dialog.
        findViewById<ImageView>(R.id.fab_coupons).setOnClickListener {
            getCoupons()
        }

    }

    /**
     * The View parameter is ignored. The default value lets the method be called without one.
     */
    fun viewAllProduct(view: View = View(this)) {
        val intent = Intent(this@DashboardActivity, ProductListActivity::class.java)
        intent.putExtra("page_title", "All Products")
        startActivity(intent)
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
    }

    /**
     * The listener is set only on API 23 and above, because View.setOnScrollChangeListener needs
     * it. On older devices, scrolling never hides the card.
     */
    fun checkNestedScrollviewScrolling() {
        val scrollView = findViewById<NestedScrollView>(R.id.sc_homeNestedScrollView)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Once the previous scroll offset passes 600 px, every further scroll event hides the
            // card.
            scrollView.setOnScrollChangeListener(View.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                if (oldScrollY > 600)
                    hideMoreButton()
            })
        }
    }

    /**
     * On "Yes", the static cart is cleared and all saved preferences are removed, including the
     * pin code and cached categories. The app then restarts at the postal code screen, and
     * finishAffinity closes every activity of this task below it. The dialog cannot be dismissed
     * by tapping outside it.
     */
    private fun showLogOutDialog() {
        val alert: AlertDialog.Builder = AlertDialog.Builder(this@DashboardActivity)
        alert.setMessage("Confirm log out?")
        alert.setPositiveButton("Yes") { dialog, _ ->
            dialog.dismiss()
            baseCartDetails = null
            sharedPref.removeAll()
            startActivity(Intent(this@DashboardActivity, AcceptPostalCodeActivity::class.java))
            finishAffinity()
        }
        alert.setNegativeButton("No") { dialog, _ -> dialog.dismiss() }
        val dialog: AlertDialog = alert.create()
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Runs on every return to the screen. It resumes an interrupted immediate update, syncs the
     * cart badge and drawer to the login state, asks for notification permission if needed, and
     * refreshes the pin code and delivery notice.
     */
    override fun onResume() {
        super.onResume()

        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        // If an immediate update was already in progress, the flow is reopened with request code
        // 299, which onActivityResult handles.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo, IMMEDIATE, this, 299
                )
            }
        }

        // A guest never shows a cart count, so the badge and the static cart are reset before the
        // badge logic below.
        if (getCustomerDetails() == null || getCustomerDetails()?.token == null) {
            findViewById<TextView>(R.id.tv_cartCount).visibility = View.GONE
            findViewById<TextView>(R.id.tv_cartCount).text = "0"
            baseCartDetails = null
        }

        setDrawerItems()
        // Example: three products in the static cart make the badge visible with "3". A null cart,
        // null products or an empty list hide it and set "0".
        if (BaseActivity.baseCartDetails != null && BaseActivity.baseCartDetails?.products != null && (BaseActivity.baseCartDetails?.products?.size ?: 0) > 0) {
            findViewById<TextView>(R.id.tv_cartCount).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_cartCount).text =
                BaseActivity.baseCartDetails?.products?.size.toString()
        } else {
            findViewById<TextView>(R.id.tv_cartCount).visibility = View.GONE
            findViewById<TextView>(R.id.tv_cartCount).text = "0"
        }

        // Asked with request code 111 on each resume until the check below passes.
        if (!isNotificationsPermissionGranted()) {
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.POST_NOTIFICATIONS
                ), 111
            )
        }
        // The pin code may have changed on another screen, so the title and the delivery notice
        // are refreshed.
        findViewById<TextView>(R.id.text_page_title).text = getSavedPinCode()
        getProductCountForPinCode()
    }

    /**
     * Asks the product search for the saved pin code's products and uses only whether the result
     * is empty. Empty data shows the delivery notice, and non-empty data hides it. An unsuccessful
     * response, a null body or a network failure leaves the notice as it was. With no saved pin
     * code, the filter sends an empty zipcode.
     */
    private fun getProductCountForPinCode() {
        val filterMap = HashMap<String, String>()
        filterMap["zipcode"] = getSavedPinCode() ?: ""
        val searchProductReqModel = SearchProductReqModel(0, filterMap, null, 2)
        ApiClient.getApiInterface()?.getProducts("eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9", searchProductReqModel)
            ?.enqueue(object : Callback<ProductListObject?> {
                override fun onResponse(
                    call: Call<ProductListObject?>, response: Response<ProductListObject?>
                ) {
                    if (response.isSuccessful && response.body() != null) {
                        if (response.body()!!.data.size > 0) {
                            findViewById<TextView>(R.id.tv_deliveryInfo).visibility = View.GONE
                        } else
                            findViewById<TextView>(R.id.tv_deliveryInfo).visibility = View.VISIBLE
                    }
                }

                override fun onFailure(call: Call<ProductListObject?>, t: Throwable) {
                }
            })
    }

    /**
     * Shows the mobile number and the "Log Out" entry for a logged-in customer, and "Guest" with
     * "Sign In" otherwise. onResume calls this, so the labels follow a login or logout done
     * elsewhere.
     */
    fun setDrawerItems() {

        if (getCustomerDetails() != null && getCustomerDetails()?.token != null) {
            findViewById<TextView>(R.id.tv_accHolderName).text =
                "+91-${getCustomerDetails()?.mobile ?: null}"
            findViewById<TextView>(R.id.tv_accHolderDesc).text =
                "Quality is remembered long after the price is forgotten."
            findViewById<TextView>(R.id.tv_signIn).text = "Log Out"
            findViewById<ImageView>(R.id.im_login).setImageResource(R.drawable.ic_logout)
        } else {
            findViewById<TextView>(R.id.tv_accHolderName).text = "Guest"
            findViewById<TextView>(R.id.tv_accHolderDesc).text =
                "Currently you are not logged in. Tap here to login."
            findViewById<TextView>(R.id.tv_signIn).text = "Sign In"
            findViewById<ImageView>(R.id.im_login).setImageResource(R.drawable.ic_login)
        }

    }

    /**
     * Creates a new adapter over the shared fishMainCategoryList and attaches it. The list itself
     * is left unchanged.
     */
    private fun setupGridCategoryAdapter() {
        fishMainCategoriesAdapter = CategoryGridAdapter(this, fishMainCategoryList)
        findViewById<RecyclerView>(R.id.rv_shopByCategory).adapter = fishMainCategoriesAdapter
    }

    /**
     * The caller passes a non-empty, order-sorted list. dots[0] below needs at least one slider.
     */
    private fun setupViewPager(sliders: ArrayList<DashBoardDetails>) {
        findViewById<ViewPager2>(R.id.viewpager).adapter =
            ViewpagerBannerAdapter(this, sliders, findViewById(R.id.viewpager))
        findViewById<ViewPager2>(R.id.viewpager).clipToPadding = false
        findViewById<ViewPager2>(R.id.viewpager).clipChildren = false

        // Keeps every slider page built at once, so paging never has to inflate one.
        findViewById<ViewPager2>(R.id.viewpager).offscreenPageLimit = sliders.size

        // Child 0 of a ViewPager2 is its internal RecyclerView, so this removes the overscroll
        // glow.
        findViewById<ViewPager2>(R.id.viewpager).getChildAt(0)
            .overScrollMode = RecyclerView.OVER_SCROLL_NEVER
        val compositePageTransformer = CompositePageTransformer()
        // Adds an 18 px gap between adjacent pages.
        compositePageTransformer.addTransformer(MarginPageTransformer(18))
        findViewById<ViewPager2>(R.id.viewpager).setPageTransformer(compositePageTransformer)

        // Posted so that the jump to the second page happens after the pager has laid out its new
        // adapter.
        findViewById<ViewPager2>(R.id.viewpager).post {
            findViewById<ViewPager2>(R.id.viewpager).currentItem = 1
        }

        // Dots
        val dotsLayout = findViewById<LinearLayout>(R.id.ln_dotsLayout)
        // Old dots are removed first, so a refresh does not add a second row.
        dotsLayout.removeAllViews()
        // One dot per slider, each with 8 px margins on the left and right. The first dot starts
        // active, and the page change callback receives the array to update it as pages change.
        val dots = arrayOfNulls<ImageView>(sliders.size)
        for (i in sliders.indices) {
            dots[i] = ImageView(this)
            dots[i]?.setImageDrawable(
                ContextCompat.getDrawable(
                    this, R.drawable.dot_inactive
                )
            )
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(8, 0, 8, 0)
            dotsLayout.addView(dots[i], params)
        }

        dots[0]?.setImageDrawable(
            ContextCompat.getDrawable(
                this, R.drawable.dot_active
            )
        )

        // set all dots to inactive
        for (i in dots.indices) {
            dots[i]?.setImageDrawable(
                ContextCompat.getDrawable(
                    this, R.drawable.dot_inactive
                )
            )
        }

        // set first dot as active
        dots[0]?.setImageDrawable(
            ContextCompat.getDrawable(
                this, R.drawable.dot_active
            )
        )
        findViewById<ViewPager2>(R.id.viewpager).registerOnPageChangeCallback(DashboardActivityBannerPageChangeCallback(dots, this))
    }

    /**
     * Cancels the theme timer before the views go away, so no tick touches them after destroy.
     */
    override fun onDestroy() {
        countdownTimer?.cancel()
        super.onDestroy()
    }

    /**
     * While the drawer is open, back only closes it. Otherwise the base class's back handling
     * runs.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else
            super.onBackPressed()
    }

    /**
     * Needs a saved, numeric pin code, because a null or non-numeric one throws before the request
     * is made. Guests send a null token. The coupon button stays hidden until a non-empty list
     * arrives.
     */
    private fun getCoupons() {
        findViewById<ImageView>(R.id.fab_coupons).visibility = View.GONE
        ApiClient.getApiInterface()?.getCustomerCoupons(
            "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9", getCustomerDetails()?.token, getSavedPinCode()!!.toInt()
        )?.enqueue(object : Callback<CouponListModel?> {
            override fun onResponse(
                call: Call<CouponListModel?>, response: Response<CouponListModel?>
            ) {
                // A non-empty list replaces the shared BaseActivity.COUPONS, shows the button and
                // opens the coupon dialog. An empty or missing list clears the shared coupons. A
                // network failure leaves them as they were, and the button stays hidden.
                if (response.isSuccessful && response.body() != null && response.body()?.data != null && response.body()?.data!!.isNotEmpty()) {
                    BaseActivity.COUPONS =
                        response.body()?.data!! as ArrayList<co.calnoria.model.CouponData>
                    findViewById<ImageView>(R.id.fab_coupons).visibility = View.VISIBLE
                    CouponListDialog(this@DashboardActivity).show()
                } else
                    BaseActivity.COUPONS.clear()
            }

            override fun onFailure(call: Call<CouponListModel?>, t: Throwable) {
                t.printStackTrace()
            }
        })
    }

    /**
     * Used only when no categories are cached. A progress dialog covers the screen until the
     * response or the failure arrives. The list is replaced with exactly the server's categories,
     * without the fixed entries or the "organic" filter.
     */
    private fun getFishCategories() {
        val progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Downloading fish categories, please wait...")
        progressDialog.show()
        ApiClient.getApiInterface()?.getFishMainCategories("eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9")
            ?.enqueue(object : Callback<ArrayList<FishCategoriesModel>?> {
                override fun onResponse(
                    call: Call<ArrayList<FishCategoriesModel>?>,
                    response: Response<ArrayList<FishCategoriesModel>?>
                ) {
                    progressDialog.dismiss()
                    if (response.isSuccessful && response.body() != null) {
                        fishMainCategoryList.clear()
                        fishMainCategoryList.addAll(response.body()!!)
                        fishMainCategoriesAdapter?.notifyDataSetChanged()
                    }
                }

                override fun onFailure(call: Call<ArrayList<FishCategoriesModel>?>, t: Throwable) {
                    progressDialog.dismiss()
                    t.printStackTrace()
                }
            })
    }

    /**
     * Accepts any input of exactly six characters. For example, "12345" is rejected with a toast.
     * After saving, it refreshes the title, banners, delivery notice and coupons, but not the
     * categories.
     */
    private fun showUpdatePinDialog() {
        val v: View = LayoutInflater.from(this).inflate(R.layout.change_zipcode_dialog, null)
        val builder = AlertDialog.Builder(this)
        val dialog = builder.setView(v).show()
        v.findViewById<TextView>(R.id.tv_update).setOnClickListener {
            if (v.findViewById<EditText>(R.id.et_pinCode).text.toString().length != 6) {
                showToast("Enter a valid Pincode")
            } else {
                sharedPref.putString(
                    "saved_pin_code_key", v.findViewById<EditText>(R.id.et_pinCode).text.toString()
                )
                findViewById<TextView>(R.id.text_page_title).text = getSavedPinCode()
                getBannersAndData()
                getProductCountForPinCode()
                getCoupons()
                dialog.dismiss()
            }
        }
        v.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * Shows the refresh spinner and loads all banners, then keeps only those for the saved pin
     * code. Nothing on screen changes unless the call succeeds and the pin code has six
     * characters. The spinner stops in every case.
     */
    private fun getBannersAndData() {
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = true
        ApiClient.getApiInterface()?.getDashboardData("eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9")
            ?.enqueue(object : Callback<ArrayList<DashBoardDetails>?> {
                override fun onResponse(
                    call: Call<ArrayList<DashBoardDetails>?>,
                    response: Response<ArrayList<DashBoardDetails>?>
                ) {
                    findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
                    if (response.isSuccessful && response.body() != null) {

                        val savedPinCode = getSavedPinCode()
                        if (savedPinCode != null && savedPinCode.length == 6) {

                            // A banner with no zipcode list applies everywhere. Otherwise its list
                            // must contain the pin code as an Int. Example: pin code 600001 keeps
                            // a banner listing [600001, 600002] and drops one listing [110001].
                            val data = response.body()!!.filter { eachBanner ->
                                if (eachBanner.banner_zipcodes == null || eachBanner.banner_zipcodes!!.isEmpty()) true
                                else eachBanner.banner_zipcodes!!.filter { it == savedPinCode.toInt() }.size > 0
                            }

                            // When no banner matches, all three sections are emptied and hidden,
                            // and the method returns before the split below.
                            if (data.isEmpty()) {
                                sliderHandler.removeCallbacks(sliderRunnable)
                                findViewById<ViewPager2>(R.id.viewpager).adapter = null
                                findViewById<RecyclerView>(R.id.rv_bannerGrid).adapter = null
                                findViewById<RecyclerView>(R.id.rv_bannerGridThree).adapter = null
                                findViewById<FrameLayout>(R.id.fm_viewPager).visibility = View.GONE
                                findViewById<RecyclerView>(R.id.rv_bannerGrid).visibility = View.GONE
                                findViewById<RecyclerView>(R.id.rv_bannerGridThree).visibility = View.GONE
                                return
                            }

                            // Types are matched ignoring case. Banners of any other type are
                            // dropped. Each group is shown in ascending banner_order.
                            val sliders =
                                data.filter { it.banner_type.equals("SLIDER", true); }
                            val grid = data.filter { it.banner_type.equals("GRID", true) }
                            val horizontal = data.filter { it.banner_type.equals("HORIZONTAL", true) }

                            if (sliders.isNotEmpty()) {
                                findViewById<FrameLayout>(R.id.fm_viewPager).visibility = View.VISIBLE
                                setupViewPager(ArrayList(sliders.sortedBy { it.banner_order }))
                            } else {
                                findViewById<FrameLayout>(R.id.fm_viewPager).visibility = View.GONE
                            }


                            if (grid.isNotEmpty()) {
                                findViewById<RecyclerView>(R.id.rv_bannerGrid).visibility = View.VISIBLE
                                findViewById<RecyclerView>(R.id.rv_bannerGrid).adapter =
                                    BannerGridAdapter(
                                        this@DashboardActivity,
                                        ArrayList(grid.sortedBy { it.banner_order })
                                    )
                            } else {
                                findViewById<RecyclerView>(R.id.rv_bannerGrid).visibility = View.GONE
                            }
                            if (horizontal.isNotEmpty()) {
                                findViewById<RecyclerView>(R.id.rv_bannerGridThree).visibility =
                                    View.VISIBLE
                                findViewById<RecyclerView>(R.id.rv_bannerGridThree).adapter =
                                    BannerThreeGridAdapter(
                                        this@DashboardActivity,
                                        ArrayList(horizontal.sortedBy { it.banner_order })
                                    )
                            } else {
                                findViewById<RecyclerView>(R.id.rv_bannerGridThree).visibility = View.GONE
                            }

                        }

                    }
                }

                override fun onFailure(call: Call<ArrayList<DashBoardDetails>?>, t: Throwable) {
                    findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
                    t.printStackTrace()
                }
            })
    }

    /**
     * Reads the tapped view's tag. Tags shorter than two characters are ignored. "All" opens every
     * product, "TC" opens the terms, and any other tag becomes both the list title and the search
     * keyword. For example, a tag of "Crab" opens a list titled and searched as "Crab".
     */
    fun onStaticImageClick(view: View) {
        val keyword = view.tag.toString()
        if (keyword.length < 2)
            return
        if (keyword.equals("All", true)) {
            val intent = Intent(this, ProductListActivity::class.java)
            intent.putExtra("page_title", "All Products")
            startActivity(intent)
        } else if (keyword.equals("TC", true)) {
            startActivity(Intent(this, TermsAndConditionsActivity::class.java))
        } else {
            val intent = Intent(this, ProductListActivity::class.java)
            intent.putExtra("page_title", keyword)
            intent.putExtra("search_keyword", keyword)
            startActivity(intent)
        }
    }

    /**
     * Starts a flow only when an update is available and the immediate type is allowed. Request
     * code 299 ties the result to onActivityResult.
     */
    private fun checkUpdate() {
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                if (appUpdateInfo.isUpdateTypeAllowed(IMMEDIATE)) {
                    appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo, IMMEDIATE, this, 299
                    )
                }
            }
        }
    }

    /**
     * On API 33 and above, checks the runtime permission. On API 26 to 32, checks whether the user
     * has notifications enabled for the app. Below that, it always reports true.
     */
    private fun isNotificationsPermissionGranted(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.areNotificationsEnabled()
        } else {
            return true
        }
    }

    /**
     * Does nothing once MORE_BELOW_FLAG has been cleared. Otherwise it makes the card visible and
     * plays the bounce animation.
     */
    private fun showMoreButton() {
        if (MORE_BELOW_FLAG) {
            val animation = AnimationUtils.loadAnimation(this, R.anim.bounce)
            findViewById<CardView>(R.id.card_moreItems).visibility = View.VISIBLE
            findViewById<CardView>(R.id.card_moreItems).startAnimation(animation)
        }
    }

    private fun hideMoreButton() {
        findViewById<CardView>(R.id.card_moreItems).visibility = View.GONE
    }

    /**
     * getLocalVisibleRect overwrites scrollBounds with the view's own visible part. It returns
     * true when any part of the view is on screen.
     */
    private fun isViewVisible(view: View): Boolean {
        val scrollBounds = Rect()
        findViewById<NestedScrollView>(R.id.sc_homeNestedScrollView).getHitRect(scrollBounds)
        return view.getLocalVisibleRect(scrollBounds)
    }

    /**
     * Handles the update flows started with request code 299. A cancelled or failed update closes
     * every activity in the task, so the app cannot be used until it is updated. A successful
     * update needs no action here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 299) {
            when (resultCode) {
                RESULT_OK -> {

                }
                RESULT_CANCELED -> {
                    finishAffinity()
                }
                RESULT_IN_APP_UPDATE_FAILED -> {
                    finishAffinity()
                }
            }
        }
    }

}
