/*
 * Shows product variants as cards in a RecyclerView, each with an image, name, weight, optional
 * type label, stock state and a border that marks the default variant. onCreateViewHolder inflates
 * the item layout, the ViewHolder caches its views and routes taps to ItemClickListener, and
 * onBindViewHolder fills in one row. While that row is bound, the default variant's stock state is
 * also reported back through setCartView, so the listener hears it whenever the default row is
 * bound. Lists of more than 50 variants turn row 49 into a "more" tile.
 */
package co.calnoria.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import co.calnoria.R
import co.calnoria.model.ProductVariant

import com.bumptech.glide.Glide

import java.util.ArrayList

class VariantListAdapter
// data is passed into the constructor
(
    private val context: Context?,
    private val PACKET_PRODUCT: Boolean,
    private var productVariants: ArrayList<ProductVariant>?,
    private val thumbImg: String,
    private var itemClickListener: ItemClickListener


) : RecyclerView.Adapter<VariantListAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            mInflater.inflate(R.layout.prod_details_variant_layout_item, parent, false)
        return ViewHolder(view)
    }
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Uses the variant's own thumbnail when its type carries one and falls back to the shared
        // thumbImg otherwise, with the same placeholder shown while loading and on error.
        if (productVariants!![position].product_variant_type!=null && productVariants!![position].product_variant_type?.thumb_image!=null){
            Glide.with(context!!).load(productVariants!![position].product_variant_type?.thumb_image).placeholder(R.drawable.ic_fish_place_holder).error(R.drawable.ic_fish_place_holder).into(holder.im_prodImage)
        }else{
            Glide.with(context!!).load(thumbImg).placeholder(R.drawable.ic_fish_place_holder).error(R.drawable.ic_fish_place_holder).into(holder.im_prodImage)
        }
        holder.tv_title.text = productVariants!![position].name
        holder.tv_weight.text = getWeightText(productVariants!![position])
        getWeightText(productVariants!![position])

        when {
            // A quantity above zero counts as in stock, and zero or less as out of stock. Both
            // branches set the filter and alpha explicitly because a recycled holder may still
            // carry the grayscale look of an earlier row.
            productVariants!![position].quantity > 0 -> {
                if(productVariants!![position].is_default){
                    itemClickListener.setCartView(true)
                }
                holder.tv_outOfStock.visibility=View.GONE
                val matrix = ColorMatrix()
                matrix.setSaturation(1F) //0 means grayscale
                val cf: ColorFilter = ColorMatrixColorFilter(matrix)
                holder.im_prodImage.colorFilter = cf
                holder.im_prodImage.alpha = 1F
            }
            else -> {
                if(productVariants!![position].is_default){
                    itemClickListener.setCartView(false)
                }
                holder.tv_outOfStock.visibility=View.VISIBLE
                val matrix = ColorMatrix()
                // Out-of-stock images are fully desaturated and drawn at 70% opacity, and the
                // label is shown.
                matrix.setSaturation(0F) //0 means grayscale
                val cf: ColorFilter = ColorMatrixColorFilter(matrix)
                holder.im_prodImage.colorFilter = cf
                holder.im_prodImage.alpha = 0.7F
            }
        }


        // The type label is hidden when either the type object or its variant_type text is null.
        if(productVariants!![position].product_variant_type!=null && productVariants!![position].product_variant_type?.variant_type!=null){
            holder.tv_type.visibility = View.VISIBLE
            holder.tv_type.text = productVariants!![position].product_variant_type?.variant_type
        }else{
            holder.tv_type.visibility=View.GONE
        }
        // The blue outline marks the default variant, and every other row gets the grey outline.
        if(productVariants!![position].is_default){
            holder.view_squire_box.setBackgroundResource(R.drawable.rounded_bg_blue_line)
        }else{
            holder.view_squire_box.setBackgroundResource(R.drawable.rounded_bg_grey_line_new)
        }

        // With 60 variants, position 49 (the 50th card) hides its details and shows "+11 more",
        // and rows after it still bind normally. With exactly 50 variants no tile appears. The
        // else branch restores the details on holders recycled from the tile.
        if (productVariants!!.size > 50 && position == 49) {
            holder.ln_viewMore.visibility = View.VISIBLE
            holder.tv_countMore.text = "+" + (productVariants!!.size - 49) + " more"
            holder.ln_info.visibility = View.GONE
            holder.card_root.alpha = 1F
            holder.card_root.setBackgroundResource(R.drawable.rounded_bg_grey_line_new)
        } else {
            holder.ln_viewMore.visibility = View.GONE
            holder.ln_info.visibility = View.VISIBLE
        }
    }

    // Turns a weight in grams into a label. For integer weights, 2500 gives "2kg 500gm", 3000
    // gives "3kg", 1000 gives "1kg" and 750 gives "750gm".
    private fun getWeightText(productVariant: ProductVariant): String {
        var weight = ""
        if (productVariant.item_weight > 1000) {
            weight = (productVariant.item_weight / 1000).toString() + "kg"
            if (productVariant.item_weight % 1000 > 0) weight += " " + (productVariant.item_weight % 1000).toString() + "gm"

        } else {
            weight = if (productVariant.item_weight == 1000) {
                "1kg"
            } else {
                productVariant.item_weight.toString() + "gm"
            }
        }
        return weight
    }

    // total number of rows
    override fun getItemCount(): Int {
        // productVariants must be set before the RecyclerView asks for the count, because a null
        // list fails at this !!.
        return productVariants!!.size
    }

    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var ln_root: LinearLayout
        var card_root: CardView
        var ln_info: LinearLayout
        var im_prodImage: ImageView
        var tv_weight: TextView
        var tv_title: TextView
        var tv_type: TextView
        var ln_viewMore: LinearLayout
        var tv_countMore: TextView
        var tv_outOfStock: TextView
        var view_squire_box: View

        init {
            ln_root = itemView.findViewById(R.id.ln_root)
            card_root = itemView.findViewById(R.id.card_root)
            ln_info = itemView.findViewById(R.id.ln_info)
            im_prodImage = itemView.findViewById(R.id.im_prodImage)
            tv_weight = itemView.findViewById(R.id.tv_weight)
            tv_title = itemView.findViewById(R.id.tv_title)
            tv_type = itemView.findViewById(R.id.tv_type)
            ln_viewMore = itemView.findViewById(R.id.ln_viewMore)
            tv_countMore = itemView.findViewById(R.id.tv_countMore)
            tv_outOfStock = itemView.findViewById(R.id.tv_outOfStock)
            view_squire_box = itemView.findViewById(R.id.view_squire_box)
            // The weight label is hidden once, when the holder is created, and binding never shows
            // it again, so packet products never display a weight.
            if(PACKET_PRODUCT) {
                tv_weight.visibility = View.GONE
            }
            ln_root.setOnClickListener {
                // adapterPosition can be RecyclerView.NO_POSITION (-1) if the row is tapped while
                // its item is being removed, so onVariantClick should check the index before using
                // it.
                itemClickListener.onVariantClick(adapterPosition)
            }
            ln_viewMore.setOnClickListener {
                itemClickListener.onMoreButtonClick()
            }
        }

    }

    // Carries row taps, taps on the "more" tile, and the stock state of the default variant
    // whenever its row is bound.
    interface ItemClickListener {
        fun onVariantClick(pos: Int)
        fun onMoreButtonClick()
        fun setCartView(status: Boolean)
    }


}
