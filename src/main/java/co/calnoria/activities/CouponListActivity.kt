/*
 * Shows the customer's coupons and hands a chosen or typed coupon code back to the calling screen.
 * onCreate builds the views and the adapter over the shared couponList. Every onResume calls
 * getCoupons, whose callback refills that same list and switches between the shimmer, list and
 * error views. Either the apply button with a non-empty typed code or a coupon's apply click in
 * the adapter ends in setResultAndFinish.
 */
package co.calnoria.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import co.calnoria.R
import co.calnoria.adapters.CouponListAdapter
import co.calnoria.model.CouponData
import co.calnoria.model.CouponListModel
import co.calnoria.retrofitapi.ApiClient
import co.calnoria.utils.CustomRecyclerView
import com.facebook.shimmer.ShimmerFrameLayout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CouponListActivity : BaseActivity() {

    var displayMetrics = DisplayMetrics()
    var couponListAdapter: CouponListAdapter? = null
    /**
     * This single list instance is handed to the adapter, and getCoupons changes it in place, so
     * the adapter sees new data without being rebuilt.
     */
    var couponList = ArrayList<CouponData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN //lay out content behind the status bar.

        windowManager?.defaultDisplay?.getMetrics(displayMetrics)

        setContentView(R.layout.activity_coupon_list)

        findViewById<ImageButton>(R.id.im_search).visibility = View.GONE

        findViewById<FrameLayout>(R.id.fm_cart).visibility = View.GONE

        // The shimmer placeholder stays visible until the first response or failure hides it.
        findViewById<ShimmerFrameLayout>(R.id.ll_simmer).visibility = View.VISIBLE

        findViewById<TextView>(R.id.text_page_title).text = "Coupons"

        findViewById<ImageButton>(R.id.image_back_button).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.tv_applyCoupon).setOnClickListener {

            // Only an empty string is rejected, so a code made only of spaces is still returned as
            // typed.
            if (findViewById<EditText>(R.id.et_coupon).text.toString().isEmpty()) {
                showToast("Please enter coupon code.")
            } else {
                setResultAndFinish(findViewById<EditText>(R.id.et_coupon).text.toString())
            }
        }

        initRecyclerView()

        // AllCaps is appended to any filters already set in the layout rather than replacing them,
        // so typing "save10" gives "SAVE10".
        findViewById<EditText>(R.id.et_coupon).apply {
            filters =
                filters + InputFilter.AllCaps()
        }

        findViewById<EditText>(R.id.et_coupon).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {

                if (s.isNotEmpty()) {
                    showToast(s.toString())
                    // Moves the cursor to the end of the text, so after "AB" it sits at index 2.
                    findViewById<EditText>(R.id.et_coupon).setSelection(s.toString().length)
                }
            }
        })

    }

    /**
     * The caller receives RESULT_OK and reads the code from the "coupon_code" extra, and this
     * screen closes at once.
     */
    private fun setResultAndFinish(couponCode: String) {
        val returnIntent = Intent()
        returnIntent.putExtra("coupon_code", couponCode)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    private fun initRecyclerView() {

        couponListAdapter = CouponListAdapter(
            this,
            couponList,
            object : CouponListAdapter.ActionClickListener {
                override fun onApplyCouponClick(selectedCoupon: String) {
                    setResultAndFinish(selectedCoupon)
                }
            })

        findViewById<CustomRecyclerView>(R.id.rv_coupons).adapter = couponListAdapter
    }

    /**
     * Fetching here reloads the list on every return to this screen, not only on first creation.
     */
    override fun onResume() {
        super.onResume()

        getCoupons()
    }

    private fun getCoupons() {

        // Both calls are null-safe, so a null interface skips the request and the shimmer stays
        // on. The saved pin code must be present and numeric, because !! and toInt throw
        // otherwise.
        ApiClient.getApiInterface()?.getCustomerCoupons(
            "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9",
            getCustomerDetails()?.token, getSavedPinCode()!!.toInt()
        )?.enqueue(object : Callback<CouponListModel> {
            // On a network or conversion failure, the shimmer is hidden and the list is shown with
            // whatever coupons it already holds.
            override fun onFailure(call: Call<CouponListModel>, t: Throwable) {

                findViewById<ShimmerFrameLayout>(R.id.ll_simmer).visibility = View.GONE

                findViewById<CustomRecyclerView>(R.id.rv_coupons).visibility = View.VISIBLE

                t.printStackTrace()
            }

            override fun onResponse(
                call: Call<CouponListModel>,
                response: Response<CouponListModel>
            ) {

                findViewById<ShimmerFrameLayout>(R.id.ll_simmer).visibility = View.GONE
                findViewById<TextView>(R.id.tv_errorMsg).visibility = View.GONE
                findViewById<CustomRecyclerView>(R.id.rv_coupons).visibility = View.VISIBLE

                // A non-2xx status or a missing body both lead to the error message.
                if (response.isSuccessful && response.body() != null) {

                    // The list is cleared before adding, so repeated onResume fetches replace
                    // entries rather than duplicate them. Null or empty data shows the error
                    // instead and leaves the old entries in the list.
                    if (response.body()?.data != null && response.body()?.data!!.isNotEmpty()) {

                        couponList.clear()
                        couponList.addAll(response.body()!!.data)
                        couponListAdapter?.notifyDataSetChanged()

                    } else {
                        findViewById<TextView>(R.id.tv_errorMsg).visibility = View.VISIBLE
                        findViewById<CustomRecyclerView>(R.id.rv_coupons).visibility = View.GONE
                    }

                } else {
                    findViewById<TextView>(R.id.tv_errorMsg).visibility = View.VISIBLE
                    findViewById<CustomRecyclerView>(R.id.rv_coupons).visibility = View.GONE
                }
            }
        })
    }
}
