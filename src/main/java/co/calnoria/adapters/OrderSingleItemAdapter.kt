/*
 * Renders each item of one order as a RecyclerView row showing the product image, name, variant,
 * rating, customer note and preference, and price and weight text. onBindViewHolder reads the
 * entry at the bound position from orderItems and sets each view's visibility in both branches,
 * because recycled rows keep whatever the previous bind left. ViewHolder attaches the click
 * handlers once per holder and looks up adapterPosition at click time. A tap on the image opens
 * ProductDetailsActivity, and a tap on the rate link opens AddRatingAndReviewFragment. When a
 * review is submitted, its callback writes the result back into the same list entry and calls
 * notifyItemChanged, so the next bind shows the new rating.
 */
package co.calnoria.adapters

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import co.calnoria.R
import co.calnoria.activities.ProductDetailsActivity
import co.calnoria.model.OrderItem
import co.calnoria.model.RatingReviewResponseModel
import co.calnoria.utils.AddRatingAndReviewFragment

import com.bumptech.glide.Glide

import java.text.DecimalFormat

class OrderSingleItemAdapter(
        private val context: Context?,
        private val orderState: String?,
        internal val orderItems: List<OrderItem>?,
        private val orderID: Int = 0
    ) : RecyclerView.Adapter<OrderSingleItemAdapter.ViewHolder>() {
    /**
     * Set at the start of every onBindViewHolder from the bound item's is_packet and read near the
     * end of the same call, so its value carries no meaning between binds.
     */
    private var PACKET_PRODUCT: Boolean = false
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.order_list_single_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Binding only happens when getItemCount is above zero, and getItemCount returns 0 for a
        // null list, so the !! here runs on a non-null list.
        val product_details = orderItems!![position]
            .product_details
        PACKET_PRODUCT = product_details?.is_packet ?: false

        // The match is a substring test on the uppercased state, so for example "completed"
        // becomes "COMPLETED" and shows the rate link.
        if (orderState?.uppercase()?.contains("COMPLETE")!!) {
            holder.itemView.findViewById<TextView>(R.id.tv_rateThisItem).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_rateThisItem).visibility = View.GONE
        }

        /* Image: product's own thumbnail, then the variant's, then the product type's */
        var imgURL: String? = null
        // The chain stops at the first non-null holder rather than the first non-null URL. If
        // product_variant_type exists but its thumb_image is null, imgURL stays null and the
        // placeholder is shown without trying the product type's image.
        if (product_details?.thumb_image != null) {
            imgURL = product_details?.thumb_image
        } else if (product_details?.product_variant_type != null) {
            imgURL =
                product_details?.product_variant_type?.thumb_image
        } else {
            imgURL =
                product_details?.product?.product_type?.thumb_image
        }
        // The same placeholder is shown while the image loads and if the load fails.
        if (imgURL != null) {
            Glide.with(context!!)
                .load(imgURL)
                .placeholder(R.drawable.ic_fish_place_holder)
                .error(R.drawable.ic_fish_place_holder)
                .into(holder.itemView.findViewById<ImageView>(R.id.im_productImage))
        } else {
            holder.itemView.findViewById<ImageView>(R.id.im_productImage)
                .setImageResource(R.drawable.ic_fish_place_holder)
        }
        holder.itemView.findViewById<TextView>(R.id.tv_fishName).text =
            product_details?.product?.name

        /* Product Rating */
        if (orderItems[position].rating_review != null) {
            holder.itemView.findViewById<RatingBar>(R.id.product_rating)
                .setRating(
                    orderItems[position].rating_review.rating.toFloat()
                )
        } else {
            // Resetting to 0 stops a recycled row from keeping the previous item's stars.
            holder.itemView.findViewById<RatingBar>(R.id.product_rating)
                .setRating(
                    0f
                )
        }
        // The variant line is hidden when it only repeats the product name, compared ignoring
        // case, so "Rohu" against "ROHU" hides it.
        if (product_details?.name != null && product_details.name
                .equals(product_details.product?.name, ignoreCase = true)
        ) {
            holder.itemView.findViewById<TextView>(R.id.tv_fishVariantName)
                .setVisibility(View.GONE)
        } else if (product_details?.name != null) {
            holder.itemView.findViewById<TextView>(R.id.tv_fishVariantName)
                .setVisibility(View.VISIBLE)
            holder.itemView.findViewById<TextView>(R.id.tv_fishVariantName).text =
                product_details.name
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_fishVariantName).visibility =
                View.GONE
        }
        if (product_details?.product_variant_type == null) {
            holder.itemView.findViewById<TextView>(R.id.tv_productType).visibility =
                View.GONE
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_productType).visibility =
                View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.tv_productType).text =
                product_details?.product_variant_type?.variant_type
        }
        // Clearing both texts first lets the blank checks at the end of this method hide any view
        // whose text this bind did not set.
        holder.itemView.findViewById<TextView>(R.id.tv_additionalData).text = ""
        holder.itemView.findViewById<TextView>(R.id.tv_customerPref).text = ""
        if (orderItems[position].additional_data != null) {
            if (orderItems[position]
                    .additional_data!!
                    .customer_note != null
            ) {
                if (orderItems[position]
                        .additional_data!!
                        .customer_note!!.length != 0
                ) {
                    holder.itemView.findViewById<TextView>(R.id.tv_additionalData)
                        .setVisibility(View.VISIBLE)
                    var customerNote = orderItems[position]
                        .additional_data!!
                        .customer_note
                    if (customerNote != null && customerNote.isNotEmpty()) {
                        var start = 0
                        var end: Int
                        var charCount = 0
                        // Counts the '●' bullets in the note to decide whether to cut off the
                        // bracketed tail.
                        for (i in 0 until customerNote!!.length) {
                            if (customerNote!![i] == '●') {
                                charCount++
                            }
                        }
                        // With at most one bullet, show only the text before the last '['
                        if (charCount <= 1) {
                            // Example: "Cleaned [cut small]" with no bullets becomes "Cleaned". A
                            // note with two or more bullets is shown whole, and a note without '['
                            // is left unchanged.
                            end = customerNote!!.lastIndexOf('[')
                            if (end >= 0) {
                                customerNote = customerNote!!.substring(start, end).trim()
                            }
                        }
                    }
                    holder.itemView.findViewById<TextView>(R.id.tv_additionalData)
                        .setText(customerNote)
                } else {
                    holder.itemView.findViewById<TextView>(R.id.tv_additionalData)
                        .setVisibility(View.GONE)
                }
            } else {
                holder.itemView.findViewById<TextView>(R.id.tv_additionalData)
                    .setVisibility(View.GONE)
            }
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_additionalData).visibility =
                View.GONE
        }
        if (orderItems[position]
                .additional_data
                ?.customer_preference_text != null
        ) {
            // A preference of a single character counts as empty and hides the view.
            if (orderItems[position]
                    .additional_data!!
                    .customer_preference_text!!.length > 1
            ) {
                holder.itemView.findViewById<TextView>(R.id.tv_customerPref).visibility =
                    View.VISIBLE
                var customerPreferenceText =
                    orderItems[position]
                        .additional_data!!
                        .customer_preference_text
                holder.itemView.findViewById<TextView>(R.id.tv_customerPref)
                    .setText(customerPreferenceText)
            } else {
                holder.itemView.findViewById<TextView>(R.id.tv_customerPref).visibility =
                    View.GONE
            }
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_customerPref).visibility =
                View.GONE
        }
        // The "#,###" pattern groups thousands and shows no decimals, so 12345 becomes "12,345".
        var priceText =
            DecimalFormat("#,###").format(orderItems[position]
                .item_final_total)
        // Produces "₹12,345" for the example above, or hides the total when the formatted text is
        // empty.
        setValueWithNullCheck("₹", data = priceText, textView = holder.itemView.findViewById<TextView>(R.id.tv_itemTotal))
        var weight: String
        // Whole-number division splits grams into kilograms and grams. 2500 gives "2kg 500gm",
        // 2000 gives "2kg" because the remainder is 0, and 750 gives "750gm". Exactly 1000 fails
        // the > test and so needs its own branch.
        if (orderItems[position]
                .item_weight!! > 1000
        ) {
            weight =
                (orderItems[position].item_weight!! / 1000).toString() + "kg"
            if (orderItems[position].item_weight!! % 1000 > 0) weight += " " + orderItems[position].item_weight!! % 1000 + "gm"
        } else if (orderItems[position].item_weight == 1000) {
            weight = "1kg"
        } else {
            weight = orderItems[position].item_weight.toString() + "gm"
        }
        // Items whose process type is WHOLE, compared ignoring case, show quantity times weight.
        // All other items show only the weight. Both show the selling price per kg.
        if (orderItems[position]
                .item_process_type.equals(
                    "WHOLE", ignoreCase = true
                )
        ) {
            holder.itemView.findViewById<TextView>(R.id.product_weightPrice)
                .setText(
                    "(" + orderItems[position]
                        .item_quantity + " x " + weight + ") at ₹" +
                            DecimalFormat("#,###").format(
                                product_details?.selling_price
                            ) +
                            "/kg"
                )
        } else {
            holder.itemView.findViewById<TextView>(R.id.product_weightPrice)
                .setText(
                    "(" + weight + " at ₹" + DecimalFormat("#,###")
                        .format(
                            product_details?.selling_price
                        ) + "/kg)"
                )
        }
        holder.itemView.findViewById<TextView>(R.id.product_weightPrice)
            .setSelected(true)
        // The divider is dropped only under the last row of the list.
        if (position == orderItems.size - 1) {
            holder.itemView.findViewById<View>(R.id.view_divider).visibility =
                View.GONE
        } else {
            holder.itemView.findViewById<View>(R.id.view_divider).visibility =
                View.VISIBLE
        }
        // Packet items hide the note and preference and replace the weight and price line with a
        // plain quantity, for example "(Qty: 3)".
        if (PACKET_PRODUCT) {
            holder.itemView.findViewById<TextView>(R.id.tv_additionalData)
                .setVisibility(View.GONE)
            holder.itemView.findViewById<TextView>(R.id.tv_customerPref)
                .setVisibility(View.GONE)
            holder.itemView.findViewById<TextView>(R.id.product_weightPrice)
                .setText(
                    "(Qty: " + orderItems[position]
                        .item_quantity + ")"
                )
        } else {
            // Setting VISIBLE here overrides the GONE set by the earlier null checks. Those views
            // were cleared at the start of the bind, so the blank-text checks below hide them
            // again when nothing was written.
            holder.itemView.findViewById<TextView>(R.id.tv_additionalData)
                .setVisibility(View.VISIBLE)
            holder.itemView.findViewById<TextView>(R.id.tv_customerPref)
                .setVisibility(View.VISIBLE)
        }
        if (holder.itemView.findViewById<TextView>(R.id.tv_additionalData)
                .text
                .trim() == ""
        ) {
            holder.itemView.findViewById<TextView>(R.id.tv_additionalData)
                .setVisibility(View.GONE)
        }
        if (holder.itemView.findViewById<TextView>(R.id.tv_customerPref)
                .text.trim() == ""
        ) {
            holder.itemView.findViewById<TextView>(R.id.tv_customerPref)
                .setVisibility(View.GONE)
        }
    }

    /**
     * A null list counts as empty, so no rows are created or bound.
     */
    override fun getItemCount(): Int {
        return orderItems?.size ?: 0
    }

    /**
     * Joins prefix, data and suffix into the TextView, or hides the view when data is null or
     * empty. The annotation locks on the adapter instance.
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
     * Declared inner so the click handlers can reach the adapter's context and orderItems. They
     * read adapterPosition at click time, so they follow whichever item the holder is currently
     * bound to.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.findViewById<ImageView>(R.id.im_productImage)
                .setOnClickListener { v ->
                    val intent = Intent(context, ProductDetailsActivity::class.java)
                    intent.putExtra(
                        "product_id", orderItems!![adapterPosition]
                            .product_details?.productId
                    )
                    context?.startActivity(intent)
                }
            itemView.findViewById<TextView>(R.id.tv_rateThisItem).setOnClickListener { v ->
                val bundle = Bundle()
                // A missing item id is sent as 0, and the type ids below fall back to 0 the same
                // way.
                bundle.putInt("order_id", orderItems!![adapterPosition]?.id ?:0 )
                bundle.putString(
                    "product_name", orderItems[adapterPosition]
                        .product_details
                        ?.product?.name
                )
                bundle.putInt(
                    "product_type_id", orderItems[adapterPosition]
                        .productTypeId ?:0
                )
                bundle.putInt(
                    "product_variant_type_id", orderItems[adapterPosition]
                        .product_details?.productVariantTypeId ?:0
                )
                // The existing reviewer name, review text and rating are added to the bundle only
                // when the item already has a review.
                if (orderItems[adapterPosition]
                        .rating_review != null
                ) {
                    bundle.putString(
                        "name", orderItems[adapterPosition]
                            .rating_review
                            ?.customer_name ?: ""
                    )
                    bundle.putString(
                        "review", orderItems[adapterPosition]
                            .rating_review
                            ?.review ?: ""
                    )
                    bundle.putInt(
                        "rating", orderItems[adapterPosition]
                            .rating_review!!.rating
                    )
                }
                val addRatingAndReviewFragment =
                    AddRatingAndReviewFragment(object : AddRatingAndReviewFragment.ReviewSubmitListener {
                        override fun onReviewSubmitted(ratingReviewResponse: RatingReviewResponseModel) {
                            // Stores the returned review on the list entry and redraws that row,
                            // so onBindViewHolder picks up the new rating.
                            orderItems[adapterPosition].rating_review = ratingReviewResponse.data
                            notifyItemChanged(adapterPosition)
                        }
                    })
                addRatingAndReviewFragment.arguments = bundle
                // The cast requires the adapter's context to be an AppCompatActivity. The dialog
                // is shown with an empty tag.
                addRatingAndReviewFragment.show((context as AppCompatActivity).supportFragmentManager, "")
            }
        }
    }
}
