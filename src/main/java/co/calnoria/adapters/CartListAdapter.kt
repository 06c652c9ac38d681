/*
 * Binds each cart Product into a cart_list_item row, showing a thumbnail, title, variant, total,
 * customer note, pin-code notice and either weight or packet quantity text. ViewHolder sets up the
 * click listeners once. The delete icon goes either to an informational dialog or to the
 * OnItemClick callback. The image opens ProductDetailsActivity and then finishes the hosting
 * activity. onBindViewHolder compares each item's zip code with selectedZipCode, and setZip
 * replaces that value and rebinds every row. Each conditional view gets its visibility set on
 * every bind, because holders are recycled.
 */
package co.calnoria.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import co.calnoria.R
import co.calnoria.activities.ProductDetailsActivity
import co.calnoria.model.Product

import com.bumptech.glide.Glide

import java.text.DecimalFormat
import java.util.ArrayList

class CartListAdapter(
    private val context: Context?,
    private val cartItemList: ArrayList<Product>,
    private val onItemClickedListener: OnItemClick,
    private var selectedZipCode: String
) :
    RecyclerView.Adapter<CartListAdapter.ViewHolder>() {
    /**
     * Holds the is_packet flag of the row being bound. onBindViewHolder sets it first and reads it
     * at the end, so it only reflects the most recently bound position.
     */
    private var PACKET_PRODUCT = false

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var im_productImage: ImageView
        lateinit var tv_title: TextView
        lateinit var tv_subTitle: TextView
        lateinit var tv_productType: TextView
        lateinit var tv_desc: TextView
        lateinit var tv_customerPref: TextView
        lateinit var tv_zipErrorInfo: TextView
        lateinit var tv_returnable: TextView
        lateinit var im_delete: ImageView
        lateinit var tv_total: TextView
        lateinit var tv_maxSaleLimit: TextView
        lateinit var tv_itemWeight: TextView
        lateinit var tv_itemWeightWhole: TextView

        /**
         * Views are looked up once per holder. The listeners read adapterPosition at click time,
         * so they act on whichever item the holder currently shows.
         */
        init {
            init(itemView)
        }

        private fun init(itemView: View) {
            im_productImage = itemView.findViewById(R.id.im_productImage)
            tv_title = itemView.findViewById(R.id.tv_title)
            tv_subTitle = itemView.findViewById(R.id.tv_subTitle)
            tv_productType = itemView.findViewById(R.id.tv_productType)
            tv_desc = itemView.findViewById(R.id.tv_desc)
            tv_customerPref = itemView.findViewById(R.id.tv_customerPref)
            tv_zipErrorInfo = itemView.findViewById(R.id.tv_zipErrorInfo)
            tv_returnable = itemView.findViewById(R.id.tv_returnable)
            im_delete = itemView.findViewById(R.id.im_delete)
            tv_total = itemView.findViewById(R.id.tv_total)
            tv_maxSaleLimit = itemView.findViewById(R.id.tv_maxSaleLimit)
            tv_itemWeight = itemView.findViewById(R.id.tv_itemWeight)
            tv_itemWeightWhole = itemView.findViewById(R.id.tv_itemWeightWhole)
            im_delete.setOnClickListener {
                // Items with is_filterable false only get the dialog and are never passed to the
                // listener, so they cannot be deleted from this row.
                if (!cartItemList[adapterPosition].is_filterable) {
                    showDialog()
                } else {
                    onItemClickedListener.onItemDelClicked(adapterPosition)
                }
            }
            im_productImage.setOnClickListener {
                val intent = Intent(
                    context,
                    ProductDetailsActivity::class.java
                )
                // ProductDetailsActivity receives the product under the key "product_id".
                intent.putExtra("product_id", cartItemList[adapterPosition].productId)
                if (context != null) {
                    context.startActivity(intent)
                }
                (context as Activity?)!!.finish()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cart_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        PACKET_PRODUCT = cartItemList[position].is_packet
        // The thumbnail falls back in order: the item's own thumb_image, then the variant type's,
        // then the product type's. If none is found, the placeholder drawable is used.
        var thumb_image: String? = null
        if (cartItemList[position].thumb_image != null) {
            thumb_image = cartItemList[position].thumb_image
        } else if (cartItemList[position].product_variant_type != null) {
            thumb_image = cartItemList[position].product_variant_type.thumb_image
        } else if (cartItemList[position].product.product_type != null
            && cartItemList[position].product.product_type.thumb_image != null
        ) {
            thumb_image = cartItemList[position].product.product_type.thumb_image
        }
        if (thumb_image != null) {
            // Glide shows the placeholder while loading and again if the load fails.
            Glide.with(context!!).load(thumb_image)
                .placeholder(R.drawable.ic_fish_place_holder)
                .error(R.drawable.ic_fish_place_holder)
                .into(holder.im_productImage)
        } else {
            holder.im_productImage.setImageResource(R.drawable.ic_fish_place_holder)
        }
        // These are reset to visible because a recycled holder may still have them hidden by the
        // packet branch at the end of a previous bind.
        holder.tv_desc.visibility = View.VISIBLE
        holder.tv_itemWeightWhole.visibility = View.VISIBLE
        // The limit row appears only when a positive daily cap exists. Its text is set further
        // down, depending on process type.
        if (cartItemList[position].max_order_weight_per_day > 0) {
            holder.tv_maxSaleLimit.visibility = View.VISIBLE
        } else {
            holder.tv_maxSaleLimit.visibility = View.GONE
        }
        if (cartItemList[position].not_returnable) {
            holder.tv_returnable.visibility = View.VISIBLE
        } else {
            holder.tv_returnable.visibility = View.GONE
        }
        holder.tv_title.text = cartItemList[position].product.name
        try {
            holder.tv_total.visibility = View.VISIBLE
            // DecimalFormat "#,###" groups thousands and drops fractional digits, so 12345 shows
            // as "  ₹12,345". Any exception while reading or formatting hides the total.
            holder.tv_total.text = "  ₹" + DecimalFormat("#,###").format(cartItemList[position].cart_item.final_total)
        } catch (e: Exception) {
            e.printStackTrace()
            holder.tv_total.visibility = View.GONE
        }
        if (cartItemList[position].product_variant_type != null) {
            setValueWithNullCheck(
                data = cartItemList[position].product_variant_type.variant_type,
                textView = holder.tv_productType
            )
        } else {
            holder.tv_productType.visibility = View.GONE
        }
        if (cartItemList[position].cart_item.additional_data != null) {
            var customer_note = cartItemList[position].cart_item.additional_data.customer_note
            if (customer_note != null && customer_note.isNotEmpty()) {
                // With at most one bullet, the trailing bracketed part of the note is dropped
                val bulletCount: Int = customer_note.count { it == '●' }
                if (bulletCount <= 1 && customer_note.contains('[')) {
                    // For example, "Fresh cut ● Cleaned [extra]" becomes "Fresh cut ● Cleaned",
                    // cut at the last '[' and trimmed.
                    customer_note = customer_note!!.substring(0, customer_note.lastIndexOf('[')).trim()
                }
            }
            setValueWithNullCheck(data = customer_note, textView = holder.tv_desc)
            // The preference text is shown only when it is longer than one character.
            if (cartItemList[position].cart_item.additional_data.customer_preference_text != null
                && cartItemList[position].cart_item.additional_data.customer_preference_text!!.length > 1
            ) {
                holder.tv_customerPref.visibility = View.VISIBLE
                holder.tv_customerPref.text =
                    cartItemList[position].cart_item.additional_data.customer_preference_text
            } else {
                holder.tv_customerPref.visibility = View.GONE
            }
            if (cartItemList[position].cart_item.additional_data.zip_code != null) {
                // The notice is built only for six-character zip codes. It is shown only when the
                // code differs from selectedZipCode; for example, item 560001 with selected 560002
                // shows "Available for Pin Code: 560001".
                if (cartItemList[position].cart_item.additional_data.zip_code!!.length == 6) {
                    holder.tv_zipErrorInfo.text =
                        "Available for Pin Code: " + cartItemList[position].cart_item.additional_data.zip_code
                    if (cartItemList[position].cart_item.additional_data.zip_code == selectedZipCode) {
                        holder.tv_zipErrorInfo.visibility = View.GONE
                    } else {
                        holder.tv_zipErrorInfo.visibility = View.VISIBLE
                    }
                } else {
                    holder.tv_zipErrorInfo.visibility = View.GONE
                }
            } else {
                holder.tv_zipErrorInfo.visibility = View.GONE
            }
        } else {
            // Without additional_data, the note, preference and pin-code rows are all hidden.
            holder.tv_desc.visibility = View.GONE
            holder.tv_customerPref.visibility = View.GONE
            holder.tv_zipErrorInfo.visibility = View.GONE
        }
        // The subtitle is shown only when the cart item's name differs from the product name,
        // ignoring case.
        if (cartItemList[position].product.name.equals(
                cartItemList[position].name,
                ignoreCase = true
            )
        ) {
            holder.tv_subTitle.visibility = View.GONE
        } else {
            holder.tv_subTitle.text = cartItemList[position].name
            holder.tv_subTitle.visibility = View.VISIBLE
        }
        var qty: String
        // A weight of 1000 or more is divided by 1000.0 and labelled kg, so 1500 gives "1.5kg" and
        // 1000 gives "1.0kg". Smaller weights keep their value, so 750 gives "750gm".
        qty = if (cartItemList[position].cart_item.item_weight >= 1000) {
            (cartItemList[position].cart_item.item_weight / 1000.0).toString() + "kg"
        } else {
            cartItemList[position].cart_item.item_weight.toString() + "gm"
        }
        if (cartItemList[position].cart_item.item_process_type.equals("WHOLE", ignoreCase = true)) {
            // For WHOLE items, the daily cap is shown in pieces using the product's item_weight
            // rather than the cart item's; for example, 5000 / 1000 gives "5 pcs/day".
            val totalPackets = cartItemList[position].max_order_weight_per_day / cartItemList[position].item_weight
            holder.tv_maxSaleLimit.text = "Maximum allowed: $totalPackets pcs/day."
            holder.tv_itemWeight.visibility = View.VISIBLE
            holder.tv_itemWeightWhole.text =
                "₹" + cartItemList[position].selling_price + "/kg"
            // The quantity line combines the unit weight with the count, for example "Qty: 500gm x
            // 3".
            holder.tv_itemWeight.text =
                "Qty: " + qty + " x " + cartItemList[position].cart_item.item_quantity
        } else {
            // Otherwise the cap is shown by weight, so 2500 gives "2.5 kg/day" and 800 gives "800
            // gm/day".
            val wt = cartItemList[position].max_order_weight_per_day.toDouble()
            if (wt >= 1000.0) {
                holder.tv_maxSaleLimit.text = "Maximum allowed: " + wt / 1000.0 + " kg/day."
            } else {
                holder.tv_maxSaleLimit.text = "Maximum allowed: " + wt.toInt() + " gm/day."
            }
            holder.tv_itemWeightWhole.text =
                "Total: " + qty + "  at ₹" + cartItemList[position].selling_price + "/kg"
            holder.tv_itemWeight.visibility = View.GONE
        }
        // Packet items override the weight-based text: they hide the note, preference and per-kg
        // line and show only the count. tv_itemWeight is not made visible here, so it stays
        // visible only if the WHOLE branch above set it.
        if (PACKET_PRODUCT) {
            holder.tv_customerPref.visibility = View.GONE
            holder.tv_desc.visibility = View.GONE
            holder.tv_itemWeightWhole.visibility = View.GONE
            holder.tv_itemWeight.text =
                "Qty: " + cartItemList[position].cart_item.item_quantity
        }
    }

    override fun getItemCount(): Int {
        return cartItemList.size
    }

    private fun showDialog() {
        // The dialog is not cancelable, so only the Continue button dismisses it.
        val builder = AlertDialog.Builder(context!!)
        builder.setMessage("We enjoy giving our new customers a complimentary item!\n\nIt will cost maximum of Rs.2 only.\n")
        builder.setPositiveButton("Continue") { dialog, _ -> dialog.dismiss() }
        val alertDialog = builder.create()
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    /**
     * Shows prefix + data + suffix when data is non-empty, and hides the view on null or empty.
     * The callers here pass no prefix or suffix, so both stay empty.
     */
    @Synchronized
    fun setValueWithNullCheck(
        prefix: String = "",
        suffix: String = "",
        data: String?,
        textView: TextView
    ) {
        if (data != null && data.isNotEmpty()) {
            textView.visibility = View.VISIBLE
            textView.text = prefix + data + suffix
        } else {
            textView.visibility = View.GONE
        }
    }

    /**
     * The host receives the adapter position of the row to delete. Removing the item and notifying
     * the adapter are up to the host.
     */
    interface OnItemClick {
        fun onItemDelClicked(pos: Int)
    }

    /**
     * notifyDataSetChanged rebinds every row, so each pin-code notice is recomputed against the
     * new zip code.
     */
    fun setZip(selectedZipCode: String) {
        this.selectedZipCode = selectedZipCode
        notifyDataSetChanged()
    }
}
