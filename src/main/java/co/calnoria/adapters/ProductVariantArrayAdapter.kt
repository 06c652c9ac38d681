/*
 * Feeds a spinner of product variants, where each row shows the variant name, a weight text built
 * from item_weight in grams, and an optional " - type" suffix. getView renders the closed spinner
 * from one layout and getDropDownView renders the list entries from another, and both fill the
 * same three TextViews in the same way. Only drop-down rows get a click listener, which reports
 * the row position to the OnVariantItemClick callback. PACKET_PRODUCT is read on every bind, so
 * changing it and refreshing the spinner hides or shows the weight on all rows.
 */
package co.calnoria.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import co.calnoria.R
import co.calnoria.model.ProductVariant
import java.util.ArrayList

class ProductVariantArrayAdapter(context: Context, var PACKET_PRODUCT: Boolean = false,
                        productVariants: ArrayList<ProductVariant>,
                        val onVariantItemClick: OnVariantItemClick) : ArrayAdapter<ProductVariant>(context, 0, productVariants) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createView(position, convertView, parent)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createDropdownView(position, convertView, parent)
    }

    private fun createView(position: Int, recycledView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        var variantWeight = ""
        // A recycled view is reused as it is, so every text and visibility below must be set on
        // each call, or the row keeps the previous variant's state.
        val view = recycledView ?: LayoutInflater.from(context).inflate(R.layout.product_variant_spinner_item, parent, false)
        // The weight is a whole number of grams and getItem's result is forced non-null. For
        // example, 2500 gives "2kg 500gm", 2000 gives "2kg" because the remainder is zero, exactly
        // 1000 gives "1kg", and 750 gives "750gm".
        if (item!!.item_weight > 1000) {
            variantWeight = (item.item_weight / 1000).toString() + "kg"
            if (item.item_weight % 1000 > 0) variantWeight = variantWeight + " " + (item.item_weight % 1000).toString() + "gm"
        } else if (item.item_weight == 1000) {
            variantWeight = "1kg"
        } else {
            variantWeight = item.item_weight.toString() + "gm"
        }
        view.findViewById<TextView>(R.id.tv_name).text = item.name
        view.findViewById<TextView>(R.id.tv_weight).text = variantWeight

        // The type suffix needs both the variant type object and its variant_type text. Otherwise
        // the view is hidden, so a recycled row drops any suffix left from an earlier variant.
        if (item.product_variant_type != null && item.product_variant_type!!.variant_type != null) {
            view.findViewById<TextView>(R.id.tv_type).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.tv_type).text = " - " + item.product_variant_type!!.variant_type

        } else {
            view.findViewById<TextView>(R.id.tv_type).visibility = View.GONE
        }
        if (PACKET_PRODUCT) {
            view.findViewById<TextView>(R.id.tv_weight).visibility = View.GONE
        } else {
            view.findViewById<TextView>(R.id.tv_weight).visibility = View.VISIBLE
        }

        return view
    }

    private fun createDropdownView(position: Int, recycledView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        var variantWeight = ""

        val view = recycledView ?: LayoutInflater.from(context).inflate(R.layout.product_variant_spinner_dropdown_item, parent, false)
        // This uses the same gram formatting as createView, so the two must be changed together to
        // keep the selected text and the listed text the same.
        if (item!!.item_weight > 1000) {
            variantWeight = (item.item_weight / 1000).toString() + "kg"
            if (item.item_weight % 1000 > 0) variantWeight = variantWeight + " " + (item.item_weight % 1000).toString() + "gm"
        } else if (item.item_weight == 1000) {
            variantWeight = "1kg"
        } else {
            variantWeight = item.item_weight.toString() + "gm"
        }
        view.findViewById<TextView>(R.id.tv_name).text = item.name
        view.findViewById<TextView>(R.id.tv_weight).text = variantWeight

        if (item.product_variant_type != null && item.product_variant_type!!.variant_type != null) {
            view.findViewById<TextView>(R.id.tv_type).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.tv_type).text = " - " + item.product_variant_type!!.variant_type

        } else {
            view.findViewById<TextView>(R.id.tv_type).visibility = View.GONE
        }

        // The listener captures this call's position. Rebinding a recycled row replaces the
        // listener, so a click reports the row that is currently shown.
        view.setOnClickListener {
            onVariantItemClick.onVariantClicked(position)
        }
        if (PACKET_PRODUCT) {
            view.findViewById<TextView>(R.id.tv_weight).visibility = View.GONE
        } else {
            view.findViewById<TextView>(R.id.tv_weight).visibility = View.VISIBLE
        }
        return view
    }

    interface OnVariantItemClick {
        fun onVariantClicked(pos: Int)
    }
}
