/*
 * Binds a list of DataX orders into order cards in a RecyclerView. For each card it picks the
 * colour, status label, payment text, delivery timing and which action rows to show, based on the
 * order's state, status and payment mode. Each ViewHolder wires its click listeners once when it
 * is created and reads adapterPosition at click time, while onBindViewHolder only sets text,
 * colours and visibility. Cancel and pay clicks both go through a confirmation dialog. Cancel then
 * shows a progress dialog and queues an API call handled by OrderListAdapterCancelOrderCallback,
 * and pay hands the order to actionClickListener.
 */
package co.calnoria.adapters

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import co.calnoria.R
import co.calnoria.activities.BaseActivity
import co.calnoria.activities.HelpSupportActivity
import co.calnoria.activities.MyOrderListActivity
import co.calnoria.model.DataX
import co.calnoria.retrofitapi.ApiClient
import co.calnoria.utils.Constants

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * orders must be non-null whenever the list is counted or bound, since getItemCount and
 * onBindViewHolder dereference it with !!; context must also be non-null for colours and dialogs.
 */
class OrderListAdapter(val context: Context?, private var orders: ArrayList<DataX>?, var actionClickListener: ActionClickListener) : RecyclerView.Adapter<OrderListAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    private var myClipboard: ClipboardManager? = null
    private var myClip: ClipData? = null
    private var type:String=""

    init {
        // The clipboard service is looked up once here; with a null context myClipboard stays
        // null.
        myClipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = mInflater.inflate(R.layout.order_list_item, parent, false)
        return ViewHolder(view)
    }


    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {


        // The cancel row is hidden once a delivery boy id above zero is assigned. Otherwise it
        // shows unless state contains "reject" in any case, so "REJECTED_BY_SELLER" hides it; a
        // null state throws here.
        if (orders!![position].deliveryBoyId != null && orders!![position].deliveryBoyId!! > 0){
            holder.itemView.findViewById<LinearLayout>(R.id.ln_cancelOrder).visibility = View.GONE
        }else{
            if (!orders!![position].state!!.contains("reject", true)) {
                holder.itemView.findViewById<LinearLayout>(R.id.ln_cancelOrder).visibility = View.VISIBLE
            }else{
                holder.itemView.findViewById<LinearLayout>(R.id.ln_cancelOrder).visibility = View.GONE
            }
        }

        // State equal to "pending" ignoring case gives blue, any state containing "cancel" or
        // "reject" gives red, and everything else, such as "ACCEPTED", gives green.
        val color: Int = if (orders!![position].state.equals("pending",true )) {
            R.color.order_status_blue
        } else if(orders!![position].state!!.contains("cancel", true) || orders!![position].state!!.contains("reject", true)) {
            R.color.order_status_red
        }else{
            R.color.order_status_green
        }
        // A DRAFT status overrides the state colour, so status "draft" with state "pending" shows
        // orange rather than blue.
        val cardColor = if (orders!![position].status.equals("DRAFT", true))
            R.color.order_status_orange
        else
            color

        holder.itemView.findViewById<CardView>(R.id.card_vew).setCardBackgroundColor(ContextCompat.getColor(context!!, cardColor))

        if (orders!![position].delivery_otp != null) {
            holder.itemView.findViewById<TextView>(R.id.tv_deliveryOTP).text = "OTP: " + orders!![position].delivery_otp
        }else{
            holder.itemView.findViewById<TextView>(R.id.tv_deliveryOTP).text = "OTP: " + "N/A"
        }
        holder.itemView.findViewById<TextView>(R.id.tv_deliveryOTP).visibility = View.GONE

        // When "COD" or "POD" appears anywhere in the upper-cased payment_mode, the mode itself is
        // shown. Other modes show prepaid_payment_mode, or "Pending with bank" when that is null.
        // Locale.ROOT keeps the upper-casing independent of the device language.
        if (orders!![position].payment_mode.toUpperCase(Locale.ROOT).contains("COD") || orders!![position].payment_mode.toUpperCase(Locale.ROOT).contains("POD"))
            holder.itemView.findViewById<TextView>(R.id.tv_paymentType).text = "Payment: ${orders!![position].payment_mode}"
        else
            holder.itemView.findViewById<TextView>(R.id.tv_paymentType).text = "Payment: ${orders!![position].prepaid_payment_mode ?: "Pending with bank"}"


        setValueWithNullCheck("ORD: ","",orders!![position].order_reference_no ,holder.itemView.findViewById(R.id.tv_orderRefNo))

        // The total is grouped with no decimals, so 12345.6 becomes "Bag total: ₹12,346".
        setValueWithNullCheck(
            "Bag total: ₹",
            "",
            DecimalFormat("#,###").format(orders!![position].final_total),
            holder.itemView.findViewById(R.id.tv_bagTotal))

        // The display label starts as the raw state, and the two rejection states are renamed.
        // This label also drives the pay row check, the state text and the item adapter.
        var status=orders!![position].state!!
        if (orders!![position].state!!.contains("REJECTED_BY_SELLER", true))
            status = "CANCELLED BY SELLER"
        else if (orders!![position].state!!.contains("REJECTED_BY_CUSTOMER", true))
            status = "CANCELLED"

        // The pay row is reset to GONE first because a recycled holder keeps the visibility from
        // its previous order. Only POD orders whose label contains "ACCEPT" show it again.
        holder.itemView.findViewById<LinearLayout>(R.id.ln_makePayment).visibility = View.GONE
        if (orders!![position].payment_mode.equals("POD",true)) {
            if (status.contains("ACCEPT", true)) {
                holder.itemView.findViewById<LinearLayout>(R.id.ln_makePayment).visibility = View.VISIBLE
            }
        }

        setValueWithNullCheck("","",status,holder.itemView.findViewById(R.id.tv_orderState))
        setValueWithNullCheck("","",Constants.parseDateToddMMyyyy(orders!![position].createdAt),holder.itemView.findViewById(R.id.tv_placedOn))


        // This default delivery text is overwritten by the block below for pending, accepted or
        // new orders; a null delivery_time_slot throws here.
        setValueWithNullCheck("","","Delivery time: ${orders!![position].delivery_time_slot!!.toLowerCase()}",holder.itemView.findViewById(R.id.tv_deliveryTime))

        if (orders!![position].delivery_boy != null && !orders!![position].delivery_boy?.User?.name.isNullOrEmpty()) {
            holder.itemView.findViewById<LinearLayout>(R.id.ln_deliveryBoy).visibility = View.VISIBLE
            setValueWithNullCheck("","","Delivery: ${orders!![position].delivery_boy?.User?.name}",holder.itemView.findViewById(R.id.tv_dBoyName))
            setValueWithNullCheck("","",orders!![position].delivery_boy?.User?.mobile.toString(),holder.itemView.findViewById(R.id.tv_dBoyContact))
        }else{
            holder.itemView.findViewById<LinearLayout>(R.id.ln_deliveryBoy).visibility = View.GONE
        }
        holder.itemView.findViewById<LinearLayout>(R.id.ln_sellerDetails).visibility = View.GONE

        // Dates are compared as yyyy-MM-dd strings, and tomorrow is now plus 86,400,000 ms. A null
        // delivery_date shows "Delivery between" plus the slot. A matching string shows "Today" or
        // "Tomorrow". Any other date is parsed and rendered as weekday, short month and day,
        // followed by the slot.
        if (orders!![position].state!!.contains("PENDING", true) || orders!![position].state!!.contains("ACCEPT", true)  || orders!![position].state!!.contains("NEW",true)){
            val todayDate = SimpleDateFormat("yyyy-MM-dd").format(Date());
            val tmrDate = SimpleDateFormat("yyyy-MM-dd").format(Date(Date().time+(1000*60*60*24)));//milliseconds
            holder.itemView.findViewById<TextView>(R.id.tv_deliveryTime).text = if(orders!![position].delivery_date==null) "Delivery between: ${orders!![position].delivery_time_slot!!.toLowerCase()}"
            else if(orders!![position].delivery_date ==todayDate) "Today, at ${orders!![position].delivery_time_slot!!.toLowerCase()}"
            else if(orders!![position].delivery_date ==tmrDate) "Tomorrow, at ${orders!![position].delivery_time_slot!!.toLowerCase()}"
            else "${SimpleDateFormat("EEEE, MMM d,").format(SimpleDateFormat("yyyy-MM-dd").parse(orders!![position].delivery_date)!!)} between ${orders!![position].delivery_time_slot!!.toLowerCase()}"
        }

        // Only the first card in the list offers the rating row.
        if (position == 0){
            holder.itemView.findViewById<LinearLayout>(R.id.ln_rating).visibility = View.VISIBLE
        } else{
            holder.itemView.findViewById<LinearLayout>(R.id.ln_rating).visibility = View.GONE
        }


        // The address view hides only when address1 is null or empty; city and zipcode are
        // appended after it as the suffix.
        setValueWithNullCheck("",", ${orders!![position].customer_address?.city} - ${orders!![position].customer_address?.zipcode}",orders!![position].customer_address?.address1 ,holder.itemView.findViewById(R.id.tv_address))
        setValueWithNullCheck("","",orders!![position].customer_address?.name ,holder.itemView.findViewById(R.id.tv_name))
        setValueWithNullCheck("","",orders!![position].customer_address?.contact_number ,holder.itemView.findViewById(R.id.tv_phoneNo))

        // A new item adapter is built on each bind with the display label, not the raw state, and
        // an order id of 0 when id is null.
        holder.itemView.findViewById<RecyclerView>(R.id.rv_orderItems).adapter = OrderSingleItemAdapter(context, status, orders!![position].order_items, orders!![position].id?:0)

    }

    /**
     * The view is hidden for null or empty data; otherwise it shows prefix, data and suffix
     * joined, so "ORD: " with "A1" reads "ORD: A1".
     */
    @Synchronized
    fun setValueWithNullCheck(
        prefix: String = "",
        suffix: String = "",
        data: String?,
        textView: TextView
    ) {
        if (data.isNullOrEmpty()) {
            textView.visibility = View.GONE
        } else {
            textView.visibility = View.VISIBLE
            textView.text = "$prefix$data$suffix"
        }
    }


    /**
     * This throws rather than returning 0 when orders is null.
     */
    override fun getItemCount(): Int = orders?.size!!


    interface ActionClickListener {
        fun onCancelClick(pos: Int, orderObject: DataX)
        fun onPayNowClick(pos: Int, orderObject: DataX)
    }


    /**
     * Listeners are attached once per holder. Because adapterPosition is read only when clicked, a
     * recycled holder always acts on the order it currently shows.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {

            itemView.findViewById<LinearLayout>(R.id.ln_cancelOrder).setOnClickListener {
                showConfirmationDialog(adapterPosition)
            }

            itemView.findViewById<LinearLayout>(R.id.ln_rating).setOnClickListener {
                try {
                    // This opens the store page for this app's package; if no activity handles the
                    // intent, the exception is swallowed and the click does nothing.
                    context?.startActivity( Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context?.packageName)))
                } catch (anfe: ActivityNotFoundException) {
                }
            }

            itemView.findViewById<LinearLayout>(R.id.ln_makePayment).setOnClickListener {
                showConfirmationDialogPayment(adapterPosition)
            }

            itemView.findViewById<TextView>(R.id.tv_orderNote).setOnClickListener {
                // The cast requires the hosting context to be MyOrderListActivity; any other
                // context throws ClassCastException.
                context?.startActivity(Intent(context as MyOrderListActivity, HelpSupportActivity::class.java))
            }
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, so the user must pick Yes or No.
     * Yes starts cancelOrder before the dialog closes.
     */
    private fun showConfirmationDialog(adapterPosition: Int) {
        val builder = AlertDialog.Builder(context!!)
        builder.setMessage("Confirm cancel?")
        builder.setPositiveButton("Yes") { dialogInterface, which ->
            cancelOrder(adapterPosition)
            dialogInterface.dismiss()
        }
        builder.setNegativeButton("No") { dialogInterface, which ->
            dialogInterface.dismiss()
        }
        val alertDialog = builder.create()
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    /**
     * This dialog can be dismissed freely and has only a positive button. That button passes the
     * order at the clicked position to onPayNowClick.
     */
    private fun showConfirmationDialogPayment(adapterPosition: Int) {
        val builder = AlertDialog.Builder(context!!)
        builder.setMessage("Pay using PhonePe, GPay, AmazonPay, PayTM or any other UPI app. You can also pay using Debit/Credit cards or Online banking.")

        builder.setPositiveButton("Continue to Pay") { dialogInterface, which ->
            actionClickListener.onPayNowClick(adapterPosition,orders!![adapterPosition])
            dialogInterface.dismiss()

        }

        val alertDialog = builder.create()
        alertDialog.setCancelable(true)
        alertDialog.show()
    }



    /**
     * The progress dialog is shown before the request and handed to the callback with this adapter
     * and the position.
     */
    private fun cancelOrder(pos: Int) {
        val pd = ProgressDialog(context)
        pd.setMessage("Updating order status, please wait...")
        pd.show()

        val apiInterface = ApiClient.getApiInterface()
        // The first argument is a fixed string passed as-is. The token comes from the customer
        // details of the host, which must be a BaseActivity, and the order id is sent as text. If
        // getApiInterface returns null, no call is queued.
        val call = apiInterface?.cancelOrder("eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9",
            (context as BaseActivity).getCustomerDetails()?.token, orders!![pos].id.toString()
        )
        call?.enqueue(OrderListAdapterCancelOrderCallback(pd, this, pos))
    }
}
