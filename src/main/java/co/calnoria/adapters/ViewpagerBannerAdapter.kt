/*
 * Shows dashboard banners as pages: each page loads its image with Glide and tints its frame from
 * the hosting DashboardActivity's colour list, using that activity's pos. Tapping a page looks at
 * the banner's data. A non-empty product name opens a product list searched by that name.
 * Otherwise, product ids open a details screen for one id or a list for several. Binding casts the
 * context to DashboardActivity, so the adapter has to be created with that activity as its
 * context.
 */
package co.calnoria.adapters

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import co.calnoria.R
import co.calnoria.activities.DashboardActivity
import co.calnoria.activities.ProductDetailsActivity
import co.calnoria.activities.ProductListActivity
import co.calnoria.model.DashBoardDetails

import com.bumptech.glide.Glide

class ViewpagerBannerAdapter(
    private val context: Context?,
    private val data: ArrayList<DashBoardDetails>,
    private val viewPager2: ViewPager2
) :
    RecyclerView.Adapter<ViewpagerBannerAdapter.ViewHolder>() {
    /**
     * Built once from the constructor context and reused for every page that onCreateViewHolder
     * inflates.
     */
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View =
            mInflater.inflate(R.layout.home_main_banner_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The same drawable is shown while the image loads and if loading fails.
        Glide.with(context!!).load(data[position].image).placeholder(R.drawable.ic_fish_place_holder)
            .error(R.drawable.ic_fish_place_holder).into(holder.im_banner)
        // Frame tint follows the dashboard's current position; index 8 is the fallback colour
        if ((context as DashboardActivity).pos - 1 >= 0) {
            // Worked example: with pos 3 the frame gets colors[2]. The tint is read at bind time,
            // so pages already bound keep their colour until they are rebound.
            ImageViewCompat.setImageTintList(
                holder.im_frame,
                ColorStateList.valueOf(Color.parseColor(context.colors[context.pos - 1]))
            )
        } else {
            // Reached when pos is 0 or below.
            ImageViewCompat.setImageTintList(
                holder.im_frame,
                ColorStateList.valueOf(Color.parseColor(context.colors[8]))
            )
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var im_banner: ImageView = itemView.findViewById(R.id.im_banner)
        var im_frame: ImageView = itemView.findViewById(R.id.im_frame)

        init {
            // The listener is set once per holder, but adapterPosition is read at click time, so
            // it acts on whichever banner the holder currently shows.
            itemView.setOnClickListener {
                // A product name takes priority over ids. With a null banner_data, no name and no
                // ids, the click does nothing.
                if (data.get(adapterPosition)
                        .banner_data?.product_name != null && !data.get(adapterPosition)
                        .banner_data?.product_name.equals("")
                ) {
                    val i: Intent =
                        Intent(context, ProductListActivity::class.java)
                    // The same name is used both as the screen title and as the search keyword.
                    i.putExtra("page_title", data.get(adapterPosition).banner_data?.product_name.toString())
                    i.putExtra("search_keyword", data.get(adapterPosition).banner_data?.product_name)
                    context?.startActivity(i)
                } else if (data.get(adapterPosition)
                        .banner_data?.product_ids != null && data.get(adapterPosition)
                        .banner_data?.product_ids!!.size > 0
                ) {
                    // Worked example: ids [42] open details with product_id 42, while ids [4, 7]
                    // open a list titled Popular carrying both ids.
                    if (data.get(adapterPosition).banner_data?.product_ids!!
                            .size == 1
                    ) {
                        val i: Intent =
                            Intent(context, ProductDetailsActivity::class.java)
                        i.putExtra("product_id", data.get(adapterPosition).banner_data?.product_ids!!.get(0))
                        context?.startActivity(i)
                    } else {
                        val i: Intent =
                            Intent(context, ProductListActivity::class.java)
                        i.putExtra("page_title", "Popular")
                        // The whole id list is passed, so the list screen is limited to exactly
                        // these products.
                        i.putIntegerArrayListExtra("product_ids", data.get(adapterPosition).banner_data?.product_ids!!)
                        context?.startActivity(i)
                    }
                }
            }
        }
    }
}
