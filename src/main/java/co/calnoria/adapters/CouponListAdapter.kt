/*
 * Lists coupons with their code, description and notes, and reports the chosen code to an
 * ActionClickListener. The type argument picks the layout in onCreateViewHolder. When type is
 * "product", tapping the whole row applies the coupon as well as tapping its apply button.
 */
package co.calnoria.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.calnoria.R
import co.calnoria.model.CouponData
import java.util.ArrayList

class CouponListAdapter(
    private val context: Context?,
    private var coupons: ArrayList<CouponData>,
    private var actionClickListener: ActionClickListener,
    private val type: String = ""
) :
    RecyclerView.Adapter<CouponListAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(context)

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Both layouts must contain tv_applyCoupon, since its listener is set in every case.
        // adapterPosition is read when tapped, so the code of the current item is sent.
        init {
            itemView.findViewById<TextView>(R.id.tv_applyCoupon).setOnClickListener {
                actionClickListener.onApplyCouponClick(coupons[adapterPosition].coupon_code)
            }
            if (type == "product") {
                itemView.setOnClickListener {
                    actionClickListener.onApplyCouponClick(coupons[adapterPosition].coupon_code)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View
        view = if (type == "product") {
            mInflater.inflate(R.layout.coupon_layout_product, parent, false)
        } else {
            mInflater.inflate(R.layout.coupon_layout, parent, false)
        }
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return coupons.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        setValueWithNullCheck(
            "",
            "",
            coupons[position].coupon_code,
            holder.itemView.findViewById(R.id.tv_couponCode)
        )
        setValueWithNullCheck(
            "",
            "",
            coupons[position].description,
            holder.itemView.findViewById(R.id.tv_couponText)
        )
        // Comma-separated notes become one sentence per line: "Min order 500, Valid once" shows as
        // "Min order 500." and "Valid once." on two lines.
        if (coupons[position].notes != null && coupons[position].notes.contains(", ")) {
            setValueWithNullCheck(
                "",
                "",
                coupons[position].notes.replace(", ", ".\n") + ".",
                holder.itemView.findViewById(R.id.tv_couponInfo)
            )
        } else {
            // Notes without ", " appear unchanged, and null or empty notes hide tv_couponInfo.
            setValueWithNullCheck(
                "",
                "",
                coupons[position].notes,
                holder.itemView.findViewById(R.id.tv_couponInfo)
            )
        }
    }

    /**
     * Setting VISIBLE explicitly restores a recycled view that was hidden for an earlier coupon
     * with no value.
     */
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

    /**
     * Receives the coupon_code of the row whose apply button, or whole row in product mode, was
     * tapped.
     */
    interface ActionClickListener {
        fun onApplyCouponClick(selectedCoupon: String)
    }
}
