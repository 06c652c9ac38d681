/*
 * Shows coupons as banners inside a CouponListDialog, each one sized from its own measured height.
 * Binding defers its work with post until the banner is laid out. It then derives padding, text
 * size and description width from that height, fills in the discount text and bolds the coupon
 * code in an upper-cased description. Tapping any banner opens the full product list and dismisses
 * the dialog.
 */
package co.calnoria.adapters

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.calnoria.R
import co.calnoria.activities.ProductListActivity
import co.calnoria.model.CouponData
import co.calnoria.utils.CouponListDialog
import java.util.ArrayList
import java.util.Locale

class CouponDashboardBannerListAdapter(
    private val context: Context?,
    val couponsDialog: CouponListDialog,
    private var coupons: ArrayList<CouponData>
    ) : RecyclerView.Adapter<CouponDashboardBannerListAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Holds the height last measured by any banner; every posted block overwrites it before using
     * it.
     */
    var height = 0

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var fmMain: FrameLayout = itemView.findViewById(R.id.fm_main)
        var tvDesc: TextView = itemView.findViewById(R.id.tv_desc)
        var tvCouponDiscount: TextView = itemView.findViewById(R.id.tv_couponDiscount)
        var lnDiscount: LinearLayout = itemView.findViewById(R.id.ln_discount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = mInflater.inflate(R.layout.coupon_banner_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return coupons.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            // post runs the block after layout, when fmMain.height has been measured instead of
            // still being 0.
            holder.fmMain.post {
                height = holder.fmMain.height
                // With a height of 290 px, the discount gets top padding 290 / 7 = 41 (integer
                // division) and text size 290 / 5.8 = 50.0.
                holder.tvCouponDiscount.setPadding(0, height / 7, 0, 0)
                holder.tvCouponDiscount.setTextSize((height / 5.8).toFloat())
                // A type containing "percent" shows, for example, "10%"; any other type puts the
                // rupee sign in front, as "₹10".
                if (coupons[position].coupon_discount_type.contains("percent", true)) {
                    setValueWithNullCheck(
                        "",
                        "%",
                        coupons[position].coupon_discount_value.toString(), holder.tvCouponDiscount
                    )
                } else {
                    setValueWithNullCheck("₹", "", coupons[position].coupon_discount_value.toString(), holder.itemView.findViewById(R.id.tv_couponDiscount))
                }
                // Makes the description as wide as the banner is tall; its top padding below is
                // height / 4, for example 72 for a height of 290.
                holder.tvDesc.layoutParams.width = height

                var updatedText =
                    "Use code " + coupons[position].coupon_code + "\nto get " + coupons[position].description
                updatedText = updatedText.trim().uppercase(Locale.getDefault())
                holder.tvDesc.setPadding(10, height/4, 22, 0)
                // The text is upper-cased, so the code is matched ignoring case
                val indexStart = updatedText.indexOf(coupons[position].coupon_code, ignoreCase = true)
                // When the code is not found in the text, indexStart is -1 and the check below
                // skips the bold span.
                val indexEnd = indexStart + coupons[position].coupon_code.length
                val spanText: Spannable = SpannableStringBuilder(updatedText)
                if (indexStart >= 0) {
                    spanText.setSpan(
                        StyleSpan(Typeface.BOLD),
                        indexStart,
                        indexEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                holder.tvDesc.text = spanText
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        holder.fmMain.setOnClickListener {
            val intent = Intent(context, ProductListActivity::class.java)
            // Only the title is sent, the same extras the category grid sends for "All Products",
            // so the full product list opens.
            intent.putExtra("page_title", "All Products")
            context?.startActivity(intent)
            // Closes the dialog that hosts this list once the product list is started.
            couponsDialog.dismiss()
        }

    }

    @Synchronized
    fun setValueWithNullCheck(
        prefix: String = "",
        suffix: String = "",
        data: String?,
        textView: TextView
    ) {
        if (data == null || data.isEmpty()) {
            textView.visibility = View.GONE
        } else {
            textView.visibility = View.VISIBLE
            textView.text = prefix + data + suffix
        }
    }
}
