/*
 * Shows the signed-in customer's orders as a paged list: getOrders fetches pages of
 * PER_PAGE_RECORD_COUNT through the API client and appends them to orderList, which the adapter
 * displays. The swipe-refresh gesture and the recycler's load-more callback both set pageNumber
 * and then call getOrders. getOrders stops fetching once orderList holds the totalItems reported
 * by the last response. A 401 from either request opens the OTP login dialog, and only the list
 * fetch is retried after login. Pay-now clicks go to convertOrderToPrepaid, which passes the
 * server's reply to PaymentActivity.
 */
package co.calnoria.activities

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import co.calnoria.R
import co.calnoria.adapters.OrderListAdapter
import co.calnoria.model.DataX
import co.calnoria.model.OrderListModel
import co.calnoria.model.PlaceOrderResponseModel
import co.calnoria.retrofitapi.ApiClient
import co.calnoria.utils.CustomRecyclerView
import co.calnoria.utils.OTPLoginDialog

import com.facebook.shimmer.ShimmerFrameLayout

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.net.HttpURLConnection

class MyOrderListActivity : BaseActivity() {

    var orderListAdapter: OrderListAdapter? = null
    /**
     * Last successful page response. getOrders compares its totalItems with orderList.size to
     * decide whether more pages exist, and null means no page has loaded yet.
     */
    private var orderResponse: OrderListModel? = null
    /**
     * Page index sent with the next request. It starts at 0, the pagination listener overwrites
     * it, and refresh resets it.
     */
    private var pageNumber: Int = 0
    var displayMetrics = DisplayMetrics()
    /**
     * The adapter receives this same list instance, so every change here must be followed by
     * notifyDataSetChanged before the rows update.
     */
    var orderList: ArrayList<DataX> = ArrayList()
    /**
     * Used both as the request's page size and as the recycler's pagination threshold, so the two
     * stay in step.
     */
    private val PER_PAGE_RECORD_COUNT = 18

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        this.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        setContentView(R.layout.activity_my_order_list)

        findViewById<ImageButton>(R.id.im_search).visibility = View.GONE
        findViewById<FrameLayout>(R.id.fm_cart).visibility = View.GONE

        // The shimmer placeholder stays visible until the first response or failure hides it.
        findViewById<ShimmerFrameLayout>(R.id.ll_simmer).visibility = View.VISIBLE
        findViewById<TextView>(R.id.text_page_title).text = "My Orders"
        findViewById<ImageButton>(R.id.image_back_button).setOnClickListener {
            finish()
        }
        initRecyclerView()
        // Refresh resets all paging state before refetching. orderResponse becomes null so the
        // totalItems guard can't block the request. Page 0 is set both here and in the recycler so
        // later load-more numbers restart. The list is emptied so page 0 isn't appended after
        // stale rows.
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener {
            orderResponse = null
            pageNumber = 0
            findViewById<CustomRecyclerView>(R.id.rv_orders).setPageNo(0)
            orderList.clear()
            orderListAdapter?.notifyDataSetChanged()
            getOrders()
        }
        getOrders()
    }

    private fun initRecyclerView() {
        orderListAdapter =
            OrderListAdapter(this, orderList,
                object : OrderListAdapter.ActionClickListener {
                    // Swaps the row at pos for the updated order object supplied by the adapter;
                    // pos must be a valid index into orderList.
                    override fun onCancelClick(pos: Int, orderObject: DataX) {
                        orderList.removeAt(pos)
                        orderList.add(pos, orderObject)
                        orderListAdapter?.notifyDataSetChanged()
                    }

                    override fun onPayNowClick(pos: Int, orderObject: DataX) {
                        convertOrderToPrepaid(orderObject)
                    }
                })
        findViewById<CustomRecyclerView>(R.id.rv_orders).setAdapter(orderListAdapter)
        findViewById<CustomRecyclerView>(R.id.rv_orders).enablePagination(
            PER_PAGE_RECORD_COUNT,
            object : CustomRecyclerView.LoadMoreListener {
                // The recycler supplies the next page number, and it is stored first so the
                // request in getOrders uses it.
                override fun onLoadMore(nextPageNo: Int) {
                    pageNumber = nextPageNo
                    getOrders()
                }

                override fun nothingToLoad() {
                }
            })
    }

    /**
     * Shows a progress dialog and asks the server to convert this order to prepaid. On success it
     * opens PaymentActivity with the response under "data" and the order's final_total as a string
     * under "cart_total".
     */
    private fun convertOrderToPrepaid(orderObject: DataX) {
        val dialog = ProgressDialog(this)
        dialog.setMessage("Creating payment link, please wait...")
        dialog.show()
        val apiInterface = ApiClient.getApiInterface()
        val call: Call<PlaceOrderResponseModel>? =
            apiInterface?.convertOrderToPrepaid(
                "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9",
                getCustomerDetails()?.token,
                orderObject.id.toString() + ""
            )
        call?.enqueue(object : Callback<PlaceOrderResponseModel?> {
            override fun onResponse(
                call: Call<PlaceOrderResponseModel?>,
                response: Response<PlaceOrderResponseModel?>
            ) {
                dialog.dismiss()
                // An unauthorized reply opens the OTP login, but the completion callback does
                // nothing, so the user must tap pay again after logging in.
                if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    OTPLoginDialog(
                        this@MyOrderListActivity,
                        object : OTPLoginDialog.LoginSuccess {
                            override fun onLoginComplete() {
                            }
                        }).show()
                    return
                }
                if (response.isSuccessful && response.body() != null) {
                    val intent = Intent(this@MyOrderListActivity, PaymentActivity::class.java)
                    intent.putExtra("data", response.body())
                    intent.putExtra("cart_total", "" + orderObject.final_total)
                    startActivity(intent)
                } else {
                    try {
                        // The error body is parsed as JSON for its "message" field. An absent or
                        // non-JSON body throws, and that is only logged, so no dialog appears.
                        val json = JSONObject(response.errorBody()?.string())
                        val msg = json.optString("message", "")
                        showErrorDialog(msg)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<PlaceOrderResponseModel?>, t: Throwable) {
                dialog.dismiss()
                t.printStackTrace()
            }
        })
    }

    /**
     * Returns early once every item is loaded. For example, with totalItems 40, pages of 18, 18
     * and 4 fill the list to 40, and any further call sends no request. If totalItems is null, the
     * guard is skipped and a request is always made.
     */
    fun getOrders() {
        if (orderResponse != null && orderResponse?.totalItems != null &&
            orderList.size >= orderResponse?.totalItems!!
        ) {
            return
        }
        // The spinner shows for every page request and is cleared in both callbacks.
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = true
        val apiInterface = ApiClient.getApiInterface()
        val call: Call<OrderListModel>? =
            apiInterface?.getOrders(
                "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9",
                getCustomerDetails()?.token,
                pageNumber,
                PER_PAGE_RECORD_COUNT
            )
        call?.enqueue(object : Callback<OrderListModel?> {
            override fun onResponse(
                call: Call<OrderListModel?>,
                response: Response<OrderListModel?>
            ) {
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
                // After a successful OTP login, the same pageNumber is requested again.
                if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    OTPLoginDialog(
                        this@MyOrderListActivity,
                        object : OTPLoginDialog.LoginSuccess {
                            override fun onLoginComplete() {
                                getOrders()
                            }
                        }).show()
                    return
                }
                findViewById<ShimmerFrameLayout>(R.id.ll_simmer).visibility = View.GONE
                findViewById<CustomRecyclerView>(R.id.rv_orders).visibility = View.VISIBLE
                // Data is appended rather than replaced, so pages accumulate; refresh is the only
                // path that clears the list.
                if (response.isSuccessful && response.body() != null && response.body()?.data != null) {
                    orderResponse = response.body()
                    orderList.addAll(response.body()?.data!!)
                    // The list being empty after appending means the account has no orders at all,
                    // so the message replaces the list.
                    if (orderList.size == 0) {
                        findViewById<TextView>(R.id.tv_errorMsg).visibility = View.VISIBLE
                        findViewById<CustomRecyclerView>(R.id.rv_orders).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.tv_errorMsg).visibility = View.GONE
                        findViewById<CustomRecyclerView>(R.id.rv_orders).visibility = View.VISIBLE
                    }
                    orderListAdapter?.notifyDataSetChanged()

                } else {
                    // Any non-success reply hides the list, even if earlier pages had already
                    // loaded.
                    findViewById<TextView>(R.id.tv_errorMsg).visibility = View.VISIBLE
                    findViewById<CustomRecyclerView>(R.id.rv_orders).visibility = View.GONE
                    try {
                        val json = JSONObject(response.errorBody()?.string())
                        val msg = json.optString("message", "")
                        showErrorDialog(msg)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            // On a network failure the shimmer is hidden and the error text is shown, while the
            // list's own visibility is left unchanged.
            override fun onFailure(call: Call<OrderListModel?>, t: Throwable) {
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
                findViewById<ShimmerFrameLayout>(R.id.ll_simmer).visibility = View.GONE
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_errorMsg).visibility = View.VISIBLE
                t.printStackTrace()
            }
        })
    }
}
