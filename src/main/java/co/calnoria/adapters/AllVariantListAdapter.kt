/*
 * Shows product variants as tag rows with the name, a weight in kg and gm, an out-of-stock flag,
 * an optional variant type and a highlight for the default variant. Each ViewHolder looks up its
 * views once, and onBindViewHolder only sets their text, visibility and style. Only a tap on the
 * info area is forwarded, as the adapter position, to ItemClickListener. The caller works out the
 * selected variant from that position in the same list.
 */
package co.calnoria.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.calnoria.R
import co.calnoria.model.ProductVariant

class AllVariantListAdapter(
    private val context: Context?,
    private val productVariants: ArrayList<ProductVariant>?,
    private val itemClickListener: ItemClickListener,
) :
    RecyclerView.Adapter<AllVariantListAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ln_root: LinearLayout = itemView.findViewById(R.id.ln_root)
        var ln_info: LinearLayout = itemView.findViewById(R.id.ln_info)
        var tv_weight: TextView = itemView.findViewById(R.id.tv_weight)
        var tv_title: TextView = itemView.findViewById(R.id.tv_title)
        var tv_type: TextView = itemView.findViewById(R.id.tv_type)
        var ln_viewMore: LinearLayout = itemView.findViewById(R.id.ln_viewMore)
        var tv_countMore: TextView = itemView.findViewById(R.id.tv_countMore)
        var tv_outOfStock: TextView = itemView.findViewById(R.id.tv_outOfStock)

        init {
            ln_info.setOnClickListener {
                itemClickListener.onVariantClick(adapterPosition)
            }
            // The view-more block is hidden once when the holder is created, and binding never
            // shows it again.
            ln_viewMore.visibility = View.GONE
        }
    }

    //inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = this.mInflater.inflate(R.layout.tag_layout_item, parent, false)
        return ViewHolder(view)
    }

    //binds the data to text views in each row
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tv_title.text = productVariants!![position].name
        holder.tv_weight.text = getWeightText(productVariants[position])

        getWeightText(productVariants[position])
        // A quantity of zero or less shows the out-of-stock label.
        if (productVariants[position].quantity > 0) {
            holder.tv_outOfStock.visibility = View.GONE
        } else {
            holder.tv_outOfStock.visibility = View.VISIBLE
        }
        // The type label shows only when both the type object and its variant_type text are
        // non-null, and it is hidden otherwise so recycled rows stay correct.
        if (productVariants[position].product_variant_type != null) {
            if (productVariants[position].product_variant_type!!.variant_type != null) {
                holder.tv_type.visibility = View.VISIBLE
                holder.tv_type.text = productVariants[position].product_variant_type!!.variant_type
            } else {
                holder.tv_type.visibility = View.GONE
            }

        } else {
            holder.tv_type.visibility = View.GONE
        }
        // The default variant is drawn fully opaque with the blue outline, and every other variant
        // is dimmed to 0.6 with the grey outline.
        if (productVariants[position].is_default) {
            holder.ln_root.alpha = 1f
            holder.ln_root.setBackgroundResource(R.drawable.rounded_bg_blue_line)
        } else {
            holder.ln_root.alpha = 0.6f
            holder.ln_root.setBackgroundResource(R.drawable.rounded_bg_grey_line)
        }
    }


    /**
     * Uses integer division and remainder on the weight, treated as grams. For example, 2500 gives
     * "2kg 500gm", 2000 gives "2kg", exactly 1000 gives "1kg" and 750 gives "750gm".
     */
    private fun getWeightText(variant: ProductVariant): String {
        return if (variant.item_weight > 1000) {
            var weight: String = ""
            weight = "${variant.item_weight / 1000}kg"
            // The gram part is added only when the remainder is nonzero, so whole kilograms show
            // no "0gm".
            if (variant.item_weight % 1000 > 0) weight="$weight ${variant.item_weight%1000}gm"
            weight
        } else {
            var weight = ""
            weight = if (variant.item_weight == 1000) {
                "1kg"
            } else {
                "${variant.item_weight}gm"
            }
            weight
        }
    }

    //total number of rows
    override fun getItemCount(): Int {
        // Requires the variant list to be non-null; the !! throws otherwise.
        return productVariants!!.size
    }

    interface ItemClickListener {
        fun onVariantClick(pos: Int)
    }
}
