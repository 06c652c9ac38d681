/*
 * Shows dashboard banner images in a RecyclerView grid and turns a tap on a banner into
 * navigation. Each row inflates grid_banner_list_item and binds the item's image through Glide.
 * The holder's click listener reads the tapped item's banner_data to choose the next screen. A
 * non-empty product name opens the product list as a keyword search; otherwise a non-empty id list
 * opens either the details screen or a filtered list.
 */
package co.calnoria.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import co.calnoria.R
import co.calnoria.activities.ProductDetailsActivity
import co.calnoria.activities.ProductListActivity
import co.calnoria.model.DashBoardDetails
import com.bumptech.glide.Glide
import java.util.ArrayList

class BannerGridAdapter(
    private val context: Context?,
    private val mData: ArrayList<DashBoardDetails>
) :
    RecyclerView.Adapter<BannerGridAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = mInflater.inflate(R.layout.grid_banner_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Binding needs a non-null context because of the forced unwrap. The placeholder and error
        // drawable are the same, so a failed image looks the same as one still loading.
        Glide.with(context!!).load(mData[position].image).placeholder(R.drawable.ic_fish_place_holder)
            .error(R.drawable.ic_fish_place_holder).into(holder.im_banner)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var im_banner: ImageView = itemView.findViewById<ImageView>(R.id.im_banner)

        init {
            // The listener is attached once per holder and reads adapterPosition only at tap time,
            // so a recycled holder opens the item it shows now.
            itemView.setOnClickListener {
                // A name wins over ids. With product_name "Salmon", the list screen opens
                // searching "Salmon" even when product_ids is also set.
                if (mData[adapterPosition].banner_data?.product_name != null && mData[adapterPosition].banner_data?.product_name.equals("") == false) {
                    val intent = Intent(context, ProductListActivity::class.java)
                    intent.putExtra("page_title", mData[adapterPosition].banner_data?.product_name.toString())
                    intent.putExtra(
                        "search_keyword",
                        mData[adapterPosition].banner_data?.product_name ?: null
                    )
                    context?.startActivity(intent)
                } else if (mData[adapterPosition].banner_data?.product_ids != null && mData[adapterPosition].banner_data?.product_ids!!.size > 0) {
                    // An id list of [42] goes straight to details for 42, while [3, 7] opens a
                    // list titled Popular limited to those ids. An empty or null list with no name
                    // does nothing.
                    if (mData[adapterPosition].banner_data?.product_ids!!.size == 1) {
                        val intent = Intent(context, ProductDetailsActivity::class.java)
                        intent.putExtra(
                            "product_id",
                            mData[adapterPosition].banner_data?.product_ids!![0]
                        )
                        context?.startActivity(intent)
                    } else {
                        val intent = Intent(context, ProductListActivity::class.java)
                        intent.putExtra("page_title", "Popular")
                        intent.putIntegerArrayListExtra(
                            "product_ids",
                            mData[adapterPosition].banner_data?.product_ids!!
                        )
                        context?.startActivity(intent)
                    }
                }
            }
        }
    }
}
