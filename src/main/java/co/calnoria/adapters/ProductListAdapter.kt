/*
 * Displays a list of product cards in a RecyclerView, using one of three row layouts chosen by a
 * single list-wide type string. Each bind fills a row from one Data item along one of two paths.
 * Items whose process_type is "PROCESSED" show per-kg prices from their first variant. All other
 * items pick a default variant, which drives the image, the price, the stock label and a variant
 * spinner. Choosing a spinner entry rewrites the is_default flags in productList and redraws the
 * whole list. PACKET_PRODUCT is a field that each bind sets first and then reads later in the same
 * bind.
 */
package co.calnoria.adapters

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.calnoria.R
import co.calnoria.model.Data
import co.calnoria.model.ProductVariant

import com.bumptech.glide.Glide

import java.util.Locale

/**
 * listType selects the row layout for every row at once. onItemClickedListener receives the
 * adapter position of a tapped row.
 */
class ProductListAdapter(
    private val context: Context?,
    var productList: ArrayList<Data>,
    var listType: String,
    var onItemClickedListener: OnItemClick
) : RecyclerView.Adapter<ProductListAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    private var GRID_LAYOUT: Int = 1
    private var LIST_LAYOUT: Int = 2
    private var HORIZONTAL: Int = 3
    /**
     * Loaded once and shared by all rows. It is started on the discount label whenever a discount
     * reaches 50%.
     */
    val aniSlide: Animation = AnimationUtils.loadAnimation(context, R.anim.shake)
    /**
     * Set from the first variant's is_packet at the start of every onBindViewHolder, so it only
     * describes the row currently being bound.
     */
    private var PACKET_PRODUCT: Boolean = false
    /**
     * Changing the type changes the view type of every row, so only a full refresh makes
     * RecyclerView create holders with the new layout.
     */
    fun updateListType(type: String) {
        this.listType = type
        notifyDataSetChanged()
    }

    /**
     * Ignores position and compares case-insensitively. For example, "grid" gives 1 and
     * "product_horizontal" gives 3, while any other string, "LIST" included, gives 2.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            listType.uppercase(Locale.getDefault()) == "GRID" -> GRID_LAYOUT
            listType.uppercase(Locale.getDefault()) == "PRODUCT_HORIZONTAL" -> HORIZONTAL
            else -> LIST_LAYOUT
        }
    }

    /**
     * All three layouts share one ViewHolder, so each layout must contain every id it looks up.
     * Otherwise findViewById returns null and assigning that to a non-null property throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductListAdapter.ViewHolder {
        val view: View
        return when {
            viewType == GRID_LAYOUT -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.product_grid_item, parent, false)
                ViewHolder(view)
            }
            viewType==HORIZONTAL -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.product_horizontal_item, parent, false)
                ViewHolder(view)
            }
            else -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.product_list_item, parent, false)
                ViewHolder(view)
            }
        }
    }


    override fun onBindViewHolder(holder: ProductListAdapter.ViewHolder, position: Int) {
        // The catch covers an empty product_variants list, which makes index 0 throw, and leaves
        // the flag false.
        try {
            PACKET_PRODUCT = productList[position].product_variants[0].is_packet
        } catch (e: Exception) {
            PACKET_PRODUCT = false;
        }

        holder.tv_title.text = productList[position].name
        holder.tv_fishType.text = productList[position].product_type.type
        // Clears any shake animation left over from the row this holder showed before it was
        // recycled.
        holder.tv_off.animation = null
        setValueWithNullCheck(data = productList[position].product_type.scientific_name, textView = holder.tv_scName)
        if (productList[position].product_type.avg_rating == null) {
            holder.product_rating.rating = 0f
            holder.tv_ratingValue.text = "0.0"
        } else {

            try {
                // Rounds to whole stars, so an average of 3.6 shows 4 stars and the text "4.0".
                holder.product_rating.rating =
                    Math.round(productList[position].product_type.avg_rating!!)
                        .toFloat()
                holder.tv_ratingValue.text = holder.product_rating.rating.toString()
            } catch (e: Exception) {
                holder.product_rating.rating = 0f
                holder.tv_ratingValue.text = "0.0"
            }
        }

        // The processed path ignores is_default and reads only the first variant.
        if (productList[position].process_type.equals("PROCESSED", ignoreCase = true)) {
            // For example, an item_weight of 400 against a minimum_weight of 500 shows the
            // out-of-stock label.
            if (productList[position].product_variants[0].item_weight < productList[position].minimum_weight
            ) {
                holder.tv_outOfStock.visibility = View.VISIBLE
            } else {
                holder.tv_outOfStock.visibility = View.GONE
            }
            holder.ln_spinner.visibility = View.GONE
            // toString never yields null or empty here, so the price is always shown, for example
            // "₹450/kg".
            setValueWithNullCheck(
                "₹", "/kg",productList[position].product_variants[0].mrp.toString(), holder.tv_mrp)
            setValueWithNullCheck("₹", "/kg",
                productList[position].product_variants[0].selling_price.toString(), holder.tv_sp)


            if (productList[position].product_type.thumb_image != null)
                Glide.with(context!!).load(productList[position].product_type.thumb_image)
                    .placeholder(R.drawable.ic_fish_place_holder)
                    .error(R.drawable.ic_fish_place_holder)
                    .into(holder.im_productImage)
            else {
                // Clearing cancels any pending load for the recycled view, so it cannot show the
                // previous row's image.
                Glide.with(context!!).clear(holder.im_productImage)
                holder.im_productImage.setImageResource(R.drawable.ic_fish_place_holder)
            }
            val mrp = productList[position].product_variants[0].mrp
            if (productList[position].product_variants[0].mrp > productList[position].product_variants[0].selling_price
            ) {
                // For example, mrp 500 and selling_price 350 give 150 / 500 * 100 = 30, shown as
                // "30% off".
                val discount =
                    ((productList[position].product_variants[0].mrp - productList[position].product_variants[0].selling_price) / productList[position].product_variants[0].mrp.toDouble()) * 100

                holder.tv_off.visibility = View.VISIBLE
                holder.tv_off.text = discount.toInt().toString() + "% off"
                if (discount >= 50) {

                    holder.tv_off.startAnimation(aniSlide);

                }
            } else if (productList[position].product_variants[0].mrp == productList[position].product_variants[0].selling_price) {

                // With no discount, the struck-through MRP would repeat the selling price, so it
                // is hidden.
                holder.tv_mrp.visibility = View.GONE
                holder.tv_off.visibility = View.GONE
            } else
                holder.tv_off.visibility = View.GONE

        } else {
            var outOfStock = true
            var defaultItem: ProductVariant? = null
            // one past the index of the default variant
            var pos = 0
            // If no variant is marked default, the loop ends with pos equal to the list size, and
            // the block at 169 resets it.
            for (productVariant in productList[position].product_variants) {
                pos++
                if (productVariant.is_default) {
                    defaultItem = productVariant
                    break
                }
            }
            // The item is in stock if any single variant meets the rule. For example,
            // minimum_quantity 2 with quantities [0, 1, 3] is in stock because of the 3.
            for (productVariant in productList[position].product_variants) {
                if ((productVariant.quantity > 0 &&
                            productVariant.quantity >= productList[position].minimum_quantity    )
                ) {
                    outOfStock = false
                    break
                }
            }

            if (outOfStock) {
                holder.tv_outOfStock.visibility = View.VISIBLE
            } else {
                holder.tv_outOfStock.visibility = View.GONE
            }

            holder.ln_spinner.visibility = View.VISIBLE
            if (defaultItem == null) {
                // Writes the default flag into the shared data, so later binds and the spinner see
                // the first variant as chosen. An empty variant list throws here.
                productList[position].product_variants[0].is_default = true
                defaultItem = productList[position].product_variants[0]
                pos = 1
            }


            var imgUrl: String? = null
            // Fallback order: the variant thumb if longer than 2 characters, then the variant
            // type's thumb, then the short variant thumb, then the product type's thumb.
            imgUrl = if (defaultItem.thumb_image != null && defaultItem.thumb_image!!.length > 2) {
            defaultItem.thumb_image
            } else if (defaultItem.product_variant_type != null) {
                defaultItem.product_variant_type.thumb_image
            } else if (defaultItem.thumb_image != null) {
                defaultItem.thumb_image
            } else {
                productList[position].product_type.thumb_image
            }

            if (imgUrl != null)
                Glide.with(context!!).load(imgUrl)
                    .placeholder(R.drawable.ic_fish_place_holder)
                    .error(R.drawable.ic_fish_place_holder)
                    .into(holder.im_productImage)
            else {
                Glide.with(context!!).clear(holder.im_productImage)
                holder.im_productImage.setImageResource(R.drawable.ic_fish_place_holder)
            }


            // Whole-kg loose items show per-kg prices. Otherwise the price is divided by 1000 and
            // scaled by item_weight. For example, mrp 600 with weight 250 gives 150, shown as
            // "₹150/-".
            if (defaultItem.item_weight >= 1000 && !PACKET_PRODUCT){

                setValueWithNullCheck(
                    "₹", "/kg",
                    defaultItem.mrp.toString(),
                    holder.tv_mrp
                )
                setValueWithNullCheck(
                    "₹", "/kg",
                    defaultItem.selling_price.toString(),
                    holder.tv_sp
                )
            }
            else {
                // Made visible again because a previous bind of this holder may have hidden it.
                holder.tv_mrp.visibility = View.VISIBLE
                holder.tv_mrp.text =
                    "₹" + ((defaultItem.mrp.toDouble() / 1000) * defaultItem.item_weight).toInt() + "/-"
                holder.tv_sp.text =
                    "₹" + ((defaultItem.selling_price.toDouble() / 1000) * defaultItem.item_weight).toInt() + "/-"
            }
            val mrp = defaultItem.mrp
            // For example, mrp 800 and selling_price 400 give 50%, which also starts the shake.
            // Unlike the processed path, equal prices leave the MRP visible.
            if (defaultItem.mrp > defaultItem.selling_price) {
                val discount =
                    ((defaultItem.mrp - defaultItem.selling_price).toDouble() / defaultItem.mrp) * 100

                holder.tv_off.visibility = View.VISIBLE
                holder.tv_off.text = discount.toInt().toString() + "% off"
                if (discount >= 50) {

                    holder.tv_off.startAnimation(aniSlide);

                }
            } else
                holder.tv_off.visibility = View.GONE

            if (productList[position].product_variants != null) {
                // A new spinner adapter is built on every bind. It is null when context is null.
                holder.sp_variant.adapter = if (context != null) ProductVariantArrayAdapter(context,
                    PACKET_PRODUCT,
                    productList[position].product_variants,
                    object : ProductVariantArrayAdapter.OnVariantItemClick {
                        // Clears every variant's flag and marks only the chosen one. The full
                        // refresh then rebinds this row with the new default's image, price and
                        // discount.
                        override fun onVariantClicked(pos: Int) {
                            for (variant in productList[position].product_variants) {
                                variant.is_default = false
                            }
                            productList[position].product_variants[pos].is_default = true
                            notifyDataSetChanged()
                        }

                    }) else null
                // pos is one past the default's index, so pos - 1 is that variant's zero-based
                // spinner index.
                holder.sp_variant.setSelection(pos - 1)
            }
        }

    }

    override fun getItemCount(): Int {
        return productList.size
    }

    /**
     * Inner, so the click handler can reach the adapter's onItemClickedListener.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var im_productImage: ImageView = itemView.findViewById(R.id.im_productImage)
        var tv_title: TextView = itemView.findViewById(R.id.tv_title)
        var tv_fishType: TextView = itemView.findViewById(R.id.tv_fishType)
        var tv_outOfStock: TextView = itemView.findViewById(R.id.tv_outOfStock)
        var ln_rating: LinearLayout = itemView.findViewById(R.id.ln_rating)
        var tv_ratingValue: TextView = itemView.findViewById(R.id.tv_ratingValue)
        var product_rating: RatingBar = itemView.findViewById(R.id.product_rating)
        var tv_scName: TextView = itemView.findViewById(R.id.tv_scName)
        var tv_sp: TextView = itemView.findViewById(R.id.tv_sp)
        var tv_mrp: TextView = itemView.findViewById(R.id.tv_mrp)
        var tv_desc: TextView = itemView.findViewById(R.id.tv_desc)
        var tv_off: TextView = itemView.findViewById(R.id.tv_off)
        var ln_pricing: LinearLayout = itemView.findViewById(R.id.ln_pricing)
        var ln_spinner: LinearLayout = itemView.findViewById(R.id.ln_spinner)
        var sp_variant: Spinner = itemView.findViewById(R.id.sp_variant)

        init {
            // Set once per holder, so every MRP shown in the row is struck through.
            tv_mrp.paintFlags = tv_mrp.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

            // Reads adapterPosition at click time rather than at bind time, so the position
            // reported follows any later changes to the list.
            itemView.setOnClickListener { view ->
                onItemClickedListener.onItemClicked(adapterPosition)
            }
        }
    }

    /**
     * Shows prefix + data + suffix, or hides the view when data is null or empty. For example,
     * ("₹", "/kg", "450") shows "₹450/kg". The method is synchronized on the adapter instance.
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
     * Implemented by the adapter's owner to react to a row tap by its position.
     */
    interface OnItemClick {
        fun onItemClicked(pos: Int)
    }
}
