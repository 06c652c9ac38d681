/*
 * Shows the customer's cart and turns it into an order. onResume calls getCartDetails. On success
 * it fills cartItemList and the shared BaseActivity.baseCartDetails, then setupUI draws the
 * totals. When the cart has items, it also requests payment methods, delivery slots and addresses,
 * and each fills its own RadioGroup or the address sheet. The user's choices live in fields that
 * placeOrder checks in turn and sends. A 401 on the cart, address or coupon requests opens
 * OTPLoginDialog. Item deletion and the order answer are handled by separate callback classes that
 * reach back into the public fields.
 */
package co.calnoria.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import co.calnoria.R
import co.calnoria.adapters.AddressListAdapter
import co.calnoria.adapters.CartListAdapter
import co.calnoria.model.AddNewAddressModel
import co.calnoria.model.AddressDetailsModel
import co.calnoria.model.CartCoupon
import co.calnoria.model.CartResponseModel
import co.calnoria.model.PaymentMethodsModel
import co.calnoria.model.Product
import co.calnoria.model.ProductServiceableResponse
import co.calnoria.model.TimeSlotResponseModel
import co.calnoria.retrofitapi.ApiClient
import co.calnoria.utils.OTPLoginDialog

import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.JsonObject

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The cart for the saved pin code: items and totals, delivery address (chosen in a bottom sheet),
 * delivery slot, payment method and coupon, then the order (CartListActivityPlaceOrderCallback).
 */
@Suppress("DEPRECATION")
class CartListActivity : BaseActivity() {

    /**
     * The last cart answer. It is set here and by CartListActivityDeleteCartSingleItemCallback.
     * setupUI reads the totals and coupon from it, and CartListActivityPlaceOrderCallback reads
     * final_total.
     */
    var cartDetails: CartResponseModel? = null
    /**
     * The same list object is handed to CartListAdapter, so it is only ever cleared and refilled
     * in place and then announced with notifyDataSetChanged. Replacing it would leave the adapter
     * showing the old list.
     */
    val cartItemList = ArrayList<Product>()
    var cartListAdapter: CartListAdapter? = null

    /**
     * Sent as the first argument of every API call in this class, ahead of the customer's token.
     */
    private val clientToken = "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9"
    /**
     * Request code for CouponListActivity; onActivityResult acts only on results carrying this
     * code.
     */
    private val requestCoupon = 101
    /**
     * Shared by reference with AddressListAdapter, and mutated in place like cartItemList.
     */
    private val addressList = ArrayList<AddressDetailsModel>()
    private var addressListAdapter: AddressListAdapter? = null
    /**
     * Null until getAddresses answers with at least one address. While it is null, placeOrder
     * refuses to order and the address text asks the user to add one.
     */
    private var selectedAddress: AddressDetailsModel? = null
    /**
     * Starts true, so ordering is allowed until a serviceability answer reports fewer products
     * than cart items. An error or failed check keeps the previous value.
     */
    private var allItemsServiceable = true
    /**
     * The tag (PaymentMethodsModel.mode) of the checked payment button, or null when none is
     * checked.
     */
    private var paymentMode: String? = null
    /**
     * The yyyy-MM-dd tag of the checked delivery-slot button, or null when none is checked.
     */
    private var deliveryDate: String? = null
    /**
     * The same hour range for both days, e.g. start 9 and end 21 give "9 AM to 9 PM". It is set
     * once slot hours arrive.
     */
    private var deliveryTimeSlot: String? = null
    /**
     * Assigned in setupBottomSheet during onCreate. updateAddress collapses the sheet through it,
     * so it must be set before any address response arrives.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart_list)
        findViewById<TextView>(R.id.text_page_title).text = "My Cart"
        findViewById<ImageButton>(R.id.image_back_button).setOnClickListener { finish() }
        // The shimmer stays until the first cart answer or failure hides it.
        findViewById<ShimmerFrameLayout>(R.id.ll_simmer).visibility = View.VISIBLE

        // The adapter starts with the saved pin code, or an empty string when none is saved.
        // showSelectedAddress later switches it to the chosen address's zipcode through setZip.
        cartListAdapter = CartListAdapter(this, cartItemList, object : CartListAdapter.OnItemClick {
            override fun onItemDelClicked(pos: Int) {
                deleteCartSingleItem(pos)
            }
        }, getSavedPinCode() ?: "")
        findViewById<RecyclerView>(R.id.rv_cartItems).adapter = cartListAdapter

        addressListAdapter = AddressListAdapter(this, addressList, object : AddressListAdapter.ActionClickListener {
            // The sheet only lets the user pick an address, so delete and edit do nothing here.
            override fun onDeleteClick(pos: Int) {}
            override fun onEditClick(pos: Int) {}
            override fun onDefaultClick(pos: Int) {
                // The bounds check drops positions that no longer exist after the list was
                // refilled.
                if (pos in addressList.indices) updateAddress(addressList[pos])
            }
        })
        addressListAdapter?.setListType("simple")
        findViewById<RecyclerView>(R.id.rv_addressSheet).adapter = addressListAdapter
        setupBottomSheet()

        // A pull reloads the whole cart. Both callbacks of getCartDetails stop the spinner.
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener { getCartDetails() }
        // clearCheck reports an id that matches no child, so findViewById returns null and
        // paymentMode becomes null. That is why getPaymentMethods copies the old choice before
        // clearing.
        findViewById<RadioGroup>(R.id.rg_paymentMethods).setOnCheckedChangeListener { group, checkedId ->
            paymentMode = group.findViewById<RadioButton>(checkedId)?.tag as String?
        }
        // Same pattern as the payment group: clearing the group in getDeliveryTimeSlots resets
        // deliveryDate to null.
        findViewById<RadioGroup>(R.id.rg_deliverySlot).setOnCheckedChangeListener { group, checkedId ->
            deliveryDate = group.findViewById<RadioButton>(checkedId)?.tag as String?
        }
        findViewById<TextView>(R.id.tv_applyCoupon).setOnClickListener {
            val code = findViewById<EditText>(R.id.et_couponCode).text.toString().trim()
            // A code made only of spaces trims to empty and gets the toast instead of a request.
            if (code.isEmpty()) showToast("Please enter coupon code.") else applyCoupon(code)
        }
        findViewById<TextView>(R.id.tv_viewCoupons).setOnClickListener {
            startActivityForResult(Intent(this, CouponListActivity::class.java), requestCoupon)
        }
        findViewById<TextView>(R.id.tv_removeCoupon).setOnClickListener { removeCartCoupon() }
        findViewById<Button>(R.id.bt_placeOrder).setOnClickListener { placeOrder() }
    }

    override fun onResume() {
        super.onResume()
        getCartDetails()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result that carries a coupon_code extra is applied. Cancelling the coupon
        // list changes nothing.
        if (requestCode == requestCoupon && resultCode == Activity.RESULT_OK) {
            data?.getStringExtra("coupon_code")?.let { applyCoupon(it) }
        }
    }

    private fun setupBottomSheet() {
        val sheet = findViewById<LinearLayout>(R.id.ll_addressSheet)
        bottomSheetBehavior = BottomSheetBehavior.from(sheet)
        // The callback hides the sheet whenever it reaches the collapsed state.
        bottomSheetBehavior.addBottomSheetCallback(CartListActivityBottomSheetCallback())
        findViewById<TextView>(R.id.tv_changeAddress).setOnClickListener {
            // The sheet is hidden after every collapse, so it must be made visible again before it
            // can expand.
            sheet.visibility = View.VISIBLE
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        findViewById<ImageView>(R.id.im_closeAddressSheet).setOnClickListener {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
        findViewById<TextView>(R.id.tv_addNewAddress).setOnClickListener {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            // On return, onResume reloads the cart, and with items present the address list too,
            // so a new address appears.
            startActivity(Intent(this, AddAddressActivity::class.java))
        }
    }

    private fun showResponseError(response: Response<*>) {
        try {
            // The error body is read as JSON and its "message" is shown, or an empty dialog when
            // the key is absent. A missing or non-JSON body throws and is only logged.
            showErrorDialog(JSONObject(response.errorBody()?.string()).optString("message", ""))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Loads the cart for the saved pin code; then its payment methods, slots and addresses. */
    private fun getCartDetails() {
        // The customer token may be null when no customer details are stored; the pin code falls
        // back to an empty string.
        ApiClient.getApiInterface()?.getCartDetails(clientToken, getCustomerDetails()?.token, getSavedPinCode() ?: "")
            ?.enqueue(object : Callback<CartResponseModel> {
                override fun onResponse(call: Call<CartResponseModel>, response: Response<CartResponseModel>) {
                    // Both loading indicators stop before any branch, including the 401 case.
                    findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
                    findViewById<ShimmerFrameLayout>(R.id.ll_simmer).visibility = View.GONE
                    if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // After a successful login, CartListActivityGetCartItemsLoginSuccess
                        // finishes this screen instead of reloading.
                        OTPLoginDialog(
                            this@CartListActivity,
                            CartListActivityGetCartItemsLoginSuccess(this@CartListActivity)
                        ).show()
                        return
                    }
                    if (response.isSuccessful && response.body() != null) {
                        cartDetails = response.body()
                        // The same answer is also kept in the shared BaseActivity.baseCartDetails,
                        // so other screens see the current cart.
                        BaseActivity.baseCartDetails = response.body()
                        cartItemList.clear()
                        cartItemList.addAll(response.body()!!.products)
                        cartListAdapter?.notifyDataSetChanged()
                        setupUI()
                        // Follow-up requests are skipped for an empty cart, so earlier payment,
                        // slot and address views are left as they were.
                        if (cartItemList.isNotEmpty()) {
                            getPaymentMethods()
                            getDeliveryTimeSlots()
                            getAddresses()
                        }
                    } else {
                        showResponseError(response)
                    }
                }

                override fun onFailure(call: Call<CartResponseModel>, t: Throwable) {
                    findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
                    findViewById<ShimmerFrameLayout>(R.id.ll_simmer).visibility = View.GONE
                    // Shows the list container again even if setupUI had hidden it for an empty
                    // cart.
                    findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).visibility = View.VISIBLE
                    t.printStackTrace()
                }
            })
    }

    /** Shows the totals of cartDetails, or the empty-cart state when there are no items. */
    fun setupUI() {
        findViewById<ShimmerFrameLayout>(R.id.ll_simmer).visibility = View.GONE
        val cart = cartDetails?.cart
        // The empty state is shown when there are no items or the answer has no cart object, and
        // the method stops there.
        if (cartItemList.isEmpty() || cart == null) {
            findViewById<TextView>(R.id.tv_errorMsg).visibility = View.VISIBLE
            findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).visibility = View.GONE
            findViewById<TextView>(R.id.tv_yeySaved).visibility = View.GONE
            findViewById<CardView>(R.id.card_placeOrder).visibility = View.GONE
            return
        }
        findViewById<TextView>(R.id.tv_errorMsg).visibility = View.GONE
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).visibility = View.VISIBLE
        findViewById<CardView>(R.id.card_placeOrder).visibility = View.VISIBLE
        // Item counts may have changed, so serviceability for the chosen address is asked again
        // each time totals are drawn.
        selectedAddress?.let { checkProductServiceable(it.zipcode) }
        findViewById<TextView>(R.id.tv_deliveryCharge).text = "Delivery charge: " +
            if (cart.delivery_charge > 0) "₹" + getFormattedNumber(cart.delivery_charge) else "FREE"
        findViewById<TextView>(R.id.tv_cartDiscount).text = "Discount: -₹" + getFormattedNumber(cart.discount)
        val coupon: CartCoupon? = cartDetails?.cart_coupon
        // Exactly one of the coupon-entry row and the applied-coupon row is visible, depending on
        // whether cart_coupon is present.
        findViewById<LinearLayout>(R.id.ln_applyCoupon).visibility = if (coupon == null) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.ln_couponApplied).visibility = if (coupon == null) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.tv_couponApplied).text = "Coupon applied: " + coupon?.coupon_code
        findViewById<TextView>(R.id.tv_cartCouponDiscount).visibility = if (coupon == null) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.tv_cartCouponDiscount).text =
            "Coupon discount: -₹" + getFormattedNumber(cart.promo_discount)
        findViewById<TextView>(R.id.tv_finalTotal).text = "Total: ₹" + getFormattedNumber(cart.final_total)
        findViewById<TextView>(R.id.tv_placeOrderTotal).text = "₹" + getFormattedNumber(cart.final_total)
        // For example, a discount of 50 and a promo discount of 20 give 70, and the banner shows.
        // Two zeros hide it.
        val saved = cart.discount + cart.promo_discount
        findViewById<TextView>(R.id.tv_yeySaved).visibility = if (saved > 0) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tv_yeySaved).text = "Yay! You saved ₹" + getFormattedNumber(saved) + " on this order."
    }

    private fun deleteCartSingleItem(pos: Int) {
        // Guards against a position that went stale after the list was refilled.
        if (pos !in cartItemList.indices) return
        // showProgressDialog runs before mProgressDialog is read, so the callback gets the dialog
        // that is showing and dismisses it.
        showProgressDialog()
        // The server identifies the line by the product's cart_item.id, not by its position.
        ApiClient.getApiInterface()?.deleteCartItem(clientToken, getCustomerDetails()?.token, cartItemList[pos].cart_item.id)
            ?.enqueue(CartListActivityDeleteCartSingleItemCallback(mProgressDialog, this))
    }

    /** Lists the payment methods for choice; the chosen mode is kept while it is still offered. */
    fun getPaymentMethods() {
        // Public so CartListActivityDeleteCartSingleItemCallback can reload methods after a
        // deletion.
        ApiClient.getApiInterface()?.getPaymentMethods(clientToken, getCustomerDetails()?.token)
            ?.enqueue(object : Callback<ArrayList<PaymentMethodsModel>> {
                override fun onResponse(
                    call: Call<ArrayList<PaymentMethodsModel>>,
                    response: Response<ArrayList<PaymentMethodsModel>>
                ) {
                    // Errors are ignored silently, leaving the existing buttons as they were.
                    if (!response.isSuccessful || response.body() == null) return
                    val group = findViewById<RadioGroup>(R.id.rg_paymentMethods)
                    // Saved before clearCheck, because the group listener sets paymentMode to null
                    // when the group is cleared.
                    val chosen = paymentMode
                    group.removeAllViews()
                    group.clearCheck()
                    for (method in response.body()!!) {
                        val button = RadioButton(this@CartListActivity)
                        // Generated ids are unique in the view tree, so group.check can target
                        // each new button.
                        button.id = View.generateViewId()
                        button.text = method.title
                        // The mode is stored as the tag, which the group listener copies into
                        // paymentMode.
                        button.tag = method.mode
                        group.addView(button)
                        // The earlier mode is re-checked only if the server still offers it.
                        // Otherwise nothing is checked and placeOrder asks for a method.
                        if (method.mode == chosen) group.check(button.id)
                    }
                }

                override fun onFailure(call: Call<ArrayList<PaymentMethodsModel>>, t: Throwable) {
                    t.printStackTrace()
                }
            })
    }

    /** Offers today (while the slot is still open) and tomorrow within the delivery hours. */
    private fun getDeliveryTimeSlots() {
        ApiClient.getApiInterface()?.getDeliveryTimeSlots(clientToken, getCustomerDetails()?.token)
            ?.enqueue(object : Callback<TimeSlotResponseModel> {
                override fun onResponse(call: Call<TimeSlotResponseModel>, response: Response<TimeSlotResponseModel>) {
                    // Both hours are needed. If either is missing, or the body is absent, the old
                    // slots stay.
                    val start = response.body()?.start_time ?: return
                    val end = response.body()?.end_time ?: return
                    deliveryTimeSlot = hourText(start) + " to " + hourText(end)
                    val group = findViewById<RadioGroup>(R.id.rg_deliverySlot)
                    // Saved before clearCheck nulls deliveryDate through the group listener.
                    val chosen = deliveryDate
                    group.removeAllViews()
                    group.clearCheck()
                    // The current time. The first pass is today, and the second pass adds one day
                    // to this same Calendar.
                    val day = Calendar.getInstance()
                    val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    val buttons = ArrayList<RadioButton>()
                    for (label in listOf("Today", "Tomorrow")) {
                        if (label == "Tomorrow") day.add(Calendar.DAY_OF_MONTH, 1)
                        else if (day.get(Calendar.HOUR_OF_DAY) >= end - 1) continue
                        val button = RadioButton(this@CartListActivity)
                        button.id = View.generateViewId()
                        button.text = "$label, $deliveryTimeSlot"
                        // Locale.US keeps the date in ASCII digits whatever the device language
                        // is.
                        button.tag = format.format(day.time)
                        group.addView(button)
                        buttons.add(button)
                    }
                    (buttons.firstOrNull { it.tag == chosen } ?: buttons.firstOrNull())?.let { group.check(it.id) }
                }

                override fun onFailure(call: Call<TimeSlotResponseModel>, t: Throwable) {
                    t.printStackTrace()
                }
            })
    }

    /**
     * Converts a 24-hour value to a 12-hour label: 0 gives "12 AM", 12 gives "12 PM" and 21 gives
     * "9 PM".
     */
    private fun hourText(hour: Int): String =
        (if (hour % 12 == 0) 12 else hour % 12).toString() + if (hour % 24 < 12) " AM" else " PM"

    /** Lists the addresses in the bottom sheet; the default one is the delivery address. */
    private fun getAddresses() {
        ApiClient.getApiInterface()?.getAddressList(clientToken, getCustomerDetails()?.token)
            ?.enqueue(object : Callback<ArrayList<AddressDetailsModel>> {
                override fun onResponse(
                    call: Call<ArrayList<AddressDetailsModel>>,
                    response: Response<ArrayList<AddressDetailsModel>>
                ) {
                    if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // After a successful login, CartListActivityGetAddressesLoginSuccess
                        // finishes this screen.
                        OTPLoginDialog(
                            this@CartListActivity,
                            CartListActivityGetAddressesLoginSuccess(this@CartListActivity)
                        ).show()
                        return
                    }
                    if (response.isSuccessful && response.body() != null) {
                        addressList.clear()
                        addressList.addAll(response.body()!!)
                        addressListAdapter?.notifyDataSetChanged()
                        // The default address is chosen, otherwise the first address. An empty
                        // list leaves null, which shows "Add address".
                        selectedAddress = addressList.firstOrNull { it.is_default } ?: addressList.firstOrNull()
                        showSelectedAddress()
                    }
                }

                override fun onFailure(call: Call<ArrayList<AddressDetailsModel>>, t: Throwable) {
                    t.printStackTrace()
                }
            })
    }

    private fun showSelectedAddress() {
        val address = selectedAddress
        findViewById<TextView>(R.id.tv_changeAddress).text = if (address == null) "Add address" else "Change"
        findViewById<TextView>(R.id.tv_deliveryAddress).text = if (address == null) {
            "Add a delivery address to place your order."
        } else {
            // Blank parts are dropped before joining. For example, house_no "12", address1 "Main
            // St", a blank address2 and city "City" give "12, Main St, City - " plus the zipcode.
            address.name + "\n" +
                listOf(address.house_no, address.address1, address.address2, address.city).filter { !it.isNullOrBlank() }
                    .joinToString(", ") + " - " + address.zipcode + "\n" + address.contact_number
        }
        if (address != null) {
            // The adapter and the serviceability check both switch to the chosen address's
            // zipcode.
            cartListAdapter?.setZip(address.zipcode)
            checkProductServiceable(address.zipcode)
        }
    }

    /** Makes the chosen address the default one, i.e. the delivery address. */
    private fun updateAddress(address: AddressDetailsModel) {
        // Every field is copied from the address itself; the only new value is the literal true.
        val model = AddNewAddressModel(
            address.city, address.contact_number, true, address.name, address.state, address.zipcode,
            address.lat, address.lon, address.address1, address.address2, address.landmark, address.house_no
        )
        showProgressDialog()
        ApiClient.getApiInterface()?.updateAddress(clientToken, getCustomerDetails()?.token, address.id.toString(), model)
            ?.enqueue(object : Callback<AddressDetailsModel> {
                override fun onResponse(call: Call<AddressDetailsModel>, response: Response<AddressDetailsModel>) {
                    dismissProgressDialog()
                    if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // The login handler here is empty, so after logging in nothing is retried.
                        OTPLoginDialog(this@CartListActivity, CartListActivityUpdateAddressLoginSuccess()).show()
                        return
                    }
                    if (response.isSuccessful && response.body() != null) {
                        // Collapsing also hides the sheet through the callback. The reload then
                        // picks up the new default address and checks its serviceability again.
                        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                        getAddresses()
                    } else {
                        showResponseError(response)
                    }
                }

                override fun onFailure(call: Call<AddressDetailsModel>, t: Throwable) {
                    dismissProgressDialog()
                    t.printStackTrace()
                }
            })
    }

    private fun checkProductServiceable(zip: String) {
        ApiClient.getApiInterface()?.checkProductServiceable(clientToken, getCustomerDetails()?.token, zip)
            ?.enqueue(object : Callback<ProductServiceableResponse> {
                override fun onResponse(call: Call<ProductServiceableResponse>, response: Response<ProductServiceableResponse>) {
                    if (!response.isSuccessful || response.body() == null) return
                    // A missing count counts as 0, so any non-empty cart becomes unserviceable.
                    val count = response.body()!!.productsServicable ?: 0
                    // For example, a count of 3 with 4 cart items sets the flag false and shows
                    // "Only 3 of 4 items…", and placeOrder then refuses.
                    allItemsServiceable = count >= cartItemList.size
                    val info = findViewById<TextView>(R.id.tv_serviceInfo)
                    info.visibility = if (allItemsServiceable) View.GONE else View.VISIBLE
                    info.text = "Only $count of ${cartItemList.size} items can be delivered to pin code $zip. " +
                        "Remove the others or choose another address."
                }

                override fun onFailure(call: Call<ProductServiceableResponse>, t: Throwable) {
                    t.printStackTrace()
                }
            })
    }

    private fun applyCoupon(code: String) {
        // The request body is a single entry, {"coupon_code": code}.
        val requestParam = HashMap<String, Any>()
        requestParam["coupon_code"] = code
        showProgressDialog()
        ApiClient.getApiInterface()?.applyCoupon(clientToken, getCustomerDetails()?.token, requestParam)
            ?.enqueue(couponCallback(CartListActivityApplyCouponLoginSuccess(this)) {
                findViewById<EditText>(R.id.et_couponCode).setText("")
                showToast("Coupon $code applied.")
            })
    }

    /**
     * Public because CartListActivityPlaceOrderCallback calls it from its coupon dialogs.
     */
    fun removeCartCoupon() {
        showProgressDialog()
        ApiClient.getApiInterface()?.removeCoupon(clientToken, getCustomerDetails()?.token)
            ?.enqueue(couponCallback(CartListActivityRemoveCartCouponLoginSuccess(this)) {
                showToast("Coupon removed.")
            })
    }

    /** The answer to applying or removing a coupon: 401 asks to log in, success reloads the cart. */
    private fun couponCallback(loginSuccess: OTPLoginDialog.LoginSuccess, onSuccess: () -> Unit) =
        object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // The progress dialog was shown by the caller and is dismissed on every path.
                dismissProgressDialog()
                if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    OTPLoginDialog(this@CartListActivity, loginSuccess).show()
                    return
                }
                // Success needs no body. onSuccess runs first, then the cart is reloaded so totals
                // and coupon rows reflect the change.
                if (response.isSuccessful) {
                    onSuccess()
                    getCartDetails()
                } else {
                    showResponseError(response)
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                dismissProgressDialog()
                t.printStackTrace()
            }
        }

    /** Places the order: payment_mode, address_id and, when known, delivery_date and delivery_time_slot. */
    private fun placeOrder() {
        // The checks run in order (address, then payment method, then serviceability), and the
        // first failure stops with its message.
        val address = selectedAddress ?: return showToast("Please add or choose a delivery address.")
        val mode = paymentMode ?: return showToast("Please select a payment method.")
        if (!allItemsServiceable) {
            return showErrorDialog("Some items in your cart cannot be delivered to the chosen address.")
        }
        // payment_mode and address_id are always sent. delivery_date and delivery_time_slot are
        // sent only once a slot is known.
        val requestParam = HashMap<Any, Any>()
        requestParam["payment_mode"] = mode
        requestParam["address_id"] = address.id
        deliveryDate?.let { requestParam["delivery_date"] = it }
        deliveryTimeSlot?.let { requestParam["delivery_time_slot"] = it }
        showProgressDialog()
        // The same map is given to CartListActivityPlaceOrderCallback, which reads payment_mode
        // from it to choose the next screen.
        ApiClient.getApiInterface()?.placeOrder(clientToken, getCustomerDetails()?.token, getAppVersionCode(), requestParam)
            ?.enqueue(CartListActivityPlaceOrderCallback(mProgressDialog, this, requestParam))
    }
}
