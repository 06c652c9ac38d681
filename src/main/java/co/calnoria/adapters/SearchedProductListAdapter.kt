/*
 * Shows product search results in a RecyclerView, where each row has a thumbnail loaded by Glide,
 * the product name, and its product type's type and description. Tapping a row opens
 * ProductDetailsActivity and passes that row's Data item as the "data" extra. productList is a
 * public var that binding and click handling read directly.
 */
package co.calnoria.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.calnoria.R
import co.calnoria.activities.ProductDetailsActivity
import co.calnoria.model.Data
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.product_search_list_item.view.*
import java.util.ArrayList

class SearchedProductListAdapter(private val context: Context?, var productList: ArrayList<Data>) : RecyclerView.Adapter<SearchedProductListAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        init {
            // adapterPosition is read at click time, so it matches the row's current place. An
            // invalid position or a failed start is caught and only printed.
            itemView.setOnClickListener {
                try {
                    val intent = Intent(context, ProductDetailsActivity::class.java)
                    val productTypeDetails: Data = productList[adapterPosition]
                    intent.putExtra("data", productTypeDetails)
                    context?.startActivity(intent)

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.product_search_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // product_type is forced non-null here and below, so a result without one throws during
        // binding.
        val thumbImage: String? = productList[position].product_type!!.thumb_image

        if (thumbImage != null) {
            // A null thumbnail URL sets the placeholder directly. Otherwise Glide shows the same
            // drawable while loading and when loading fails.
            Glide.with(context!!).load(thumbImage).placeholder(R.drawable.ic_fish_place_holder)
                    .error(R.drawable.ic_fish_place_holder).into(holder.itemView.im_productImage)
        } else {
            holder.itemView.im_productImage.setImageResource(R.drawable.ic_fish_place_holder)
        }

        holder.itemView.tv_title.text = productList[position].name
        holder.itemView.tv_fishType.text = productList[position].product_type!!.type
        holder.itemView.tv_desc.text = productList[position].product_type!!.description
    }

    override fun getItemCount(): Int {
        return productList.size
    }

    @Synchronized
    fun setValueWithNullCheck(prefix: String = "", suffix: String = "", data: String?, textView: TextView) {
        // Null or empty data hides the view. Otherwise the prefix, data and suffix are joined and
        // shown.
        if (data != null && data.isNotEmpty()) {
            textView.visibility = View.VISIBLE
            textView.text = prefix + data + suffix
        } else {
            textView.visibility = View.GONE
        }
    }

    init {
        mInflater = LayoutInflater.from(context)
    }
}
