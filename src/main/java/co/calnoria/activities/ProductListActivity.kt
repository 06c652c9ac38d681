/*
 * Shows a paged list of products from a search API, filtered by the category, product ids or
 * search keyword passed in the launching intent, plus the saved pin code. onCreate builds
 * requestQuery once, wires the toolbar, layout toggle, sort sheet and pull-to-refresh, then starts
 * two network chains: the first product page, and a pin-code lookup that, when it finishes, loads
 * coupons and appends their offers to the same info bar. Paging, refresh and sorting share
 * pageNumber and productList. A refresh or sort change resets both page counters to 0 and passes
 * refresh=true, so the next response replaces the list instead of appending to it.
 */
package co.calnoria.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.View
import android.widget.RadioButton

import androidx.recyclerview.widget.LinearLayoutManager

import co.calnoria.R
import co.calnoria.adapters.ProductListAdapter
import co.calnoria.model.CouponData
import co.calnoria.model.CouponListModel
import co.calnoria.model.Data
import co.calnoria.model.ProductListObject
import co.calnoria.model.SearchProductReqModel
import co.calnoria.model.ZipCodeResponse
import co.calnoria.retrofitapi.ApiClient
import co.calnoria.utils.CustomRecyclerView
import co.calnoria.utils.MyGridLayoutManager
import co.calnoria.utils.OTPLoginDialog

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import kotlinx.android.synthetic.main.activity_product_list.*
import kotlinx.android.synthetic.main.bottom_sheet_short_by.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProductListActivity : BaseActivity() {
    var displayMetrics: DisplayMetrics = DisplayMetrics()
    var type: String? = null
    var category: String? = null
    private lateinit var dialog: BottomSheetDialog
    var productList: ArrayList<Data> = ArrayList()
    var productCategory: ArrayList<String>? = null
    var productListAdapter: ProductListAdapter? = null
    var searchKeyword: String? = null
    var productIDs: ArrayList<Int>? = arrayListOf()
    private var pageNumber: Int = 0
    /**
     * Used both as the request page size and as the page size given to
     * rv_products.enablePagination, so changing it here keeps the two in step.
     */
    private val PER_PAGE_RECORD_COUNT: Int = 18
    /**
     * Null means unsorted; otherwise the string is split on commas into the request's sort list,
     * so a value "a,b" is sent as ["a", "b"].
     */
    var sortByPrice: String? = null
    /**
     * Built once in onCreate; every later page, refresh and sort change reuses the same filters.
     */
    var requestQuery: HashMap<String, Any?> = hashMapOf()
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Runs each time the screen returns to the foreground. The badge shows the number of products
     * in baseCartDetails and is hidden when that list is null or empty.
     */
    override fun onResume() {
        super.onResume()
        if (baseCartDetails?.products != null && baseCartDetails?.products?.size!! > 0) {
            tv_cartCount.visibility = View.VISIBLE
            tv_cartCount.text = baseCartDetails?.products?.size.toString()
        } else {
            tv_cartCount.visibility = View.GONE
            tv_cartCount.text = "0"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // lay the content out behind the status bar
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        setContentView(R.layout.activity_product_list)
        firebaseAnalytics = Firebase.analytics
        ln_pinInfo.visibility = View.GONE
        dialog = BottomSheetDialog(this, R.style.SheetDialog)
        text_page_title.text = intent?.extras?.getString("page_title")
        type = intent?.extras?.getString("type", "")
        category = intent?.extras?.getString("category", null)
        searchKeyword = intent?.extras?.getString("search_keyword", null)
        // Null when the extra is absent; the ids are only added to the query when the list has at
        // least one entry.
        productIDs = intent?.extras?.getIntegerArrayList("product_ids")
        // A single category is wrapped in a one-element list under product_categories.
        category?.let {
            productCategory = arrayListOf()
            productCategory?.add(category!!)
            requestQuery["product_categories"] = productCategory!!
        }
        if (productIDs != null && productIDs!!.size > 0) {
            requestQuery["product_ids"] = productIDs!!
        }
        searchKeyword?.let { requestQuery["product_name"] = searchKeyword!! }
        // The zipcode filter is added for every request, so getSavedPinCode must return a value
        // here or the !! throws.
        requestQuery["zipcode"] = getSavedPinCode()!!
        // The shimmer placeholder stays up until the first product response or failure hides it
        // and reveals the list.
        ll_simmer.visibility = View.VISIBLE
        swipe_refresh.visibility = View.GONE
        im_search.visibility = View.GONE
        image_back_button.setOnClickListener { finish() }
        im_search.setOnClickListener { startActivity(Intent(this, SearchActivity::class.java)) }
        // Opening the cart needs a customer token; without one the OTP login dialog is shown with
        // a callback object built from this activity.
        fm_cart.setOnClickListener {
            val customerDetails = getCustomerDetails()
            if (customerDetails?.token != null) {
                startActivity(Intent(this, CartListActivity::class.java))
            } else {
                OTPLoginDialog(this, ProductListActivityCartLoginSuccess(this)).show()
            }
        }
        // Toggles between a two-column grid and a single-column list. The adapter is told the new
        // type before the layout manager is swapped, so items are drawn in the matching style.
        ln_listType.setOnClickListener {
            if (rv_products.layoutManager is MyGridLayoutManager) {
                productListAdapter?.updateListType("list")
                rv_products.layoutManager = LinearLayoutManager(this)
            } else {
                productListAdapter?.updateListType("grid")
                rv_products.layoutManager = MyGridLayoutManager(this, 2)
            }
        }
        ln_sortBy.setOnClickListener { showSortByBottomSheet() }
        // Pull-to-refresh restarts at page 0 on both this activity and the recycler, then replaces
        // the current items.
        swipe_refresh.setOnRefreshListener {
            pageNumber = 0
            rv_products.setPageNo(0)
            getProducts(true)
        }
        setupRecyclerView()
        getProducts()
        getPinCodeDetails()

        // Logs the screen view 1000 ms later on the main thread, using the pin code, customer
        // mobile and page title read at that moment.
        Handler(Looper.getMainLooper()).postDelayed({
            logEvent(
                "Crustan Product List - ${getSavedPinCode()} - Mob:${getCustomerDetails()?.mobile ?: ""} - Product:${text_page_title.text}"
            )
        }, 1000)
    }

    /**
     * Sends a SCREEN_VIEW event whose SCREEN_NAME parameter carries the given text.
     */
    private fun logEvent(eventName: String) {
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, eventName)
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params)
    }

    private fun setupRecyclerView() {
        rv_products.layoutManager = MyGridLayoutManager(this, 2)
        productListAdapter =
            ProductListAdapter(this, productList, "grid", object : ProductListAdapter.OnItemClick {
                override fun onItemClicked(pos: Int) {
                    try {
                        val intent = Intent(this@ProductListActivity, ProductDetailsActivity::class.java)
                        // pos indexes productList, which is the same list the adapter displays, so
                        // the tapped item is what gets passed on; any exception is printed and the
                        // tap is ignored.
                        intent.putExtra("data", productList[pos])
                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        rv_products.itemAnimator = null
        rv_products.adapter = productListAdapter
        rv_products.enablePagination(
            PER_PAGE_RECORD_COUNT,
            object : CustomRecyclerView.LoadMoreListener {
                // Stores the page number the recycler asks for and fetches it without refresh, so
                // the results are appended to the existing items.
                override fun onLoadMore(nextPageNo: Int) {
                    pageNumber = nextPageNo
                    getProducts()
                }

                override fun nothingToLoad() {}
            })
    }

    /**
     * Sends the current pageNumber, filters and sort. On success, refresh=true clears the list
     * first and any returned items are appended. An empty page while the list is also empty shows
     * the error message and hides the list. An empty page after earlier pages leaves the list as
     * it is. A failure only stops the spinner and reveals the list.
     */
    private fun getProducts(refresh: Boolean = false) {
        swipe_refresh.isRefreshing = true
        // With sortByPrice null the sort argument is null; with a value "x,y" it is ["x", "y"].
        val model = SearchProductReqModel(pageNumber, requestQuery, sortByPrice?.split(","), PER_PAGE_RECORD_COUNT)
        val apiInterface = ApiClient.getApiInterface()
        if (apiInterface != null) {
            val header = "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9"
            val productsResponse = apiInterface.getProducts(header, model)
            productsResponse?.enqueue(object : Callback<ProductListObject> {
                override fun onResponse(call: Call<ProductListObject>, response: Response<ProductListObject>) {
                    swipe_refresh.isRefreshing = false
                    ll_simmer.visibility = View.GONE
                    swipe_refresh.visibility = View.VISIBLE
                    if (response.isSuccessful && response.body() != null) {
                        val body = response.body()!!
                        // The clear happens inside the callback, so old items stay visible until
                        // the replacement page arrives.
                        if (refresh) productList.clear()
                        if (body.data.size > 0) {
                            productList.addAll(body.data)
                            productListAdapter?.notifyDataSetChanged()
                        } else if (productList == null || productList.size == 0) {
                            tv_errorMsg.visibility = View.VISIBLE
                            ll_simmer.visibility = View.GONE
                            swipe_refresh.visibility = View.GONE
                        }
                    }
                }

                override fun onFailure(call: Call<ProductListObject>, t: Throwable) {
                    swipe_refresh.isRefreshing = false
                    ll_simmer.visibility = View.GONE
                    swipe_refresh.visibility = View.VISIBLE
                    t.printStackTrace()
                }
            })
        }
    }

    /**
     * Fetches the delivery details of the saved pin code, shows them
     * in the info bar and then loads the coupons.
     */
    private fun getPinCodeDetails() {
        val apiInterface =
            ApiClient.getApiInterface()
        if (apiInterface != null) {
            val header = "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9"
            // The saved pin code is converted with toInt, so it must be a numeric string.
            val pinCodeDetails = apiInterface.getPinCodeDetails(header, getSavedPinCode()!!.toInt())
            pinCodeDetails?.enqueue(object : Callback<ZipCodeResponse?> {
                override fun onResponse(call: Call<ZipCodeResponse?>, resp: Response<ZipCodeResponse?>) {
                    if (resp.isSuccessful && resp.body() != null) run {
                        val body: ZipCodeResponse? = resp.body()
                        try {
                            // A positive minimum gives the threshold message. A null minimum makes
                            // the !! throw, which the catch turns into a hidden info bar.
                            if (body?.minimum_order_value!! > 0) {
                                tv_pinInfo.text =
                                    "Free delivery on orders above \u20B9${body.minimum_order_value} for Pin ${body.zipcode}"
                            } else {
                                tv_pinInfo.text = "Free delivery available for Pin ${body.zipcode}"
                            }
                            ln_pinInfo.visibility = View.VISIBLE
                        } catch (e: Exception) {
                            e.printStackTrace()
                            ln_pinInfo.visibility = View.GONE
                        }
                    }
                    // Coupons are requested whether or not the pin lookup succeeded. They are
                    // requested only after it finishes, so the offer text lands after the pin
                    // text.
                    getCoupons()
                }

                override fun onFailure(call: Call<ZipCodeResponse?>, t: Throwable) {
                    t.printStackTrace()
                    getCoupons()
                }
            })
        }
    }

    private fun getCoupons() {
        val apiInterface = ApiClient.getApiInterface()
        if (apiInterface != null) {
            val header = "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9"
            val customerDetails = getCustomerDetails()
            val token = customerDetails?.token
            // The token is null for customers who are not logged in and is passed through as is.
            val customerCoupons = apiInterface.getCustomerCoupons(header, token, getSavedPinCode()!!.toInt())
            customerCoupons?.enqueue(object : Callback<CouponListModel?> {
                override fun onResponse(call: Call<CouponListModel?>, resp: Response<CouponListModel?>) {
                    if (resp.isSuccessful && resp.body() != null) {
                        val body: List<CouponData>? = resp.body()?.data
                        if (body != null && body.isNotEmpty()) {
                            // COUPONS is replaced by the response list and then read back to build
                            // the offer text.
                            COUPONS = body as ArrayList<CouponData>
                            var offerText = ""
                            for (c in COUPONS) {
                                // Two coupons A and B produce " ● Use A to descA  ● Use B to descB
                                // " appended to the pin text.
                                offerText += " ● Use ${c.coupon_code} to ${c.description} "
                            }
                            tv_pinInfo.text = tv_pinInfo.text.toString() + offerText
                            // Selecting the TextView lets a marquee ellipsize scroll the long
                            // combined text, if the layout sets one.
                            tv_pinInfo.isSelected = true
                        } else {
                            // An empty or unsuccessful response clears COUPONS, so offers from an
                            // earlier load do not linger.
                            COUPONS.clear()
                        }
                    } else {
                        COUPONS.clear()
                    }
                }

                // A network failure leaves COUPONS and the info bar unchanged.
                override fun onFailure(call: Call<CouponListModel?>, t: Throwable) {
                    t.printStackTrace()
                }
            })
        }
    }

    /**
     * Reuses the single dialog created in onCreate and pre-checks the radio button for the current
     * sort: null means none, text containing "DESC" (any case) means high to low, and text
     * containing "ASC" means low to high. Anything else falls back to none.
     */
    private fun showSortByBottomSheet() {
        val view = layoutInflater.inflate(R.layout.bottom_sheet_short_by, null)
        view.iv_cross.setOnClickListener { dialog.dismiss() }
        val rb_LowToHigh = view.findViewById<RadioButton>(R.id.rb_LowToHigh)
        val rb_highToLow = view.findViewById<RadioButton>(R.id.rb_highToLow)
        val rb_none = view.findViewById<RadioButton>(R.id.rb_none)
        if (sortByPrice == null) {
            rb_none.isChecked = true
        } else {
            if (sortByPrice!!.contains("DESC", true)) {
                rb_highToLow.isChecked = true
            } else if (sortByPrice!!.contains("ASC", true)) {
                rb_LowToHigh.isChecked = true
            } else {
                rb_none.isChecked = true
            }
        }
        dialog.setContentView(view)
        dialog.show()
    }

    /**
     * Reads the new sort value from the clicked view's tag, where a missing tag means unsorted. It
     * refetches from page 0 with refresh only when the value differs from the current one, so
     * tapping the active option just closes the sheet.
     */
    fun onRadioButtonClick(view: View) {
        val value = view.tag?.toString()
        dialog.dismiss()
        if (value != sortByPrice) {
            sortByPrice = value
            pageNumber = 0
            rv_products.setPageNo(0)
            getProducts(true)
        }
    }
}
