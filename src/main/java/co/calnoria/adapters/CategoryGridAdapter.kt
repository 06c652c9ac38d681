/*
 * Shows categories as a grid of circular images with titles, and opens the product list for a
 * tapped category. Each banner image comes from a bundled drawable when the name contains a known
 * keyword; otherwise Glide loads it from the model's image. setColorCode stores one color and one
 * position shared by all rows. After the rebind, every frame and banner border takes that color,
 * and only the row at that position plays the animated frame.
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
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import co.calnoria.R
import co.calnoria.activities.ProductListActivity
import co.calnoria.model.FishCategoriesModel
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import java.util.ArrayList

class CategoryGridAdapter(
    private val context: Context?,
    var categoryList: ArrayList<FishCategoriesModel>
) :
    RecyclerView.Adapter<CategoryGridAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    private var colorCode: String = ""
    /**
     * -1 matches no adapter position, so no row shows the animated frame until setColorCode is
     * called.
     */
    private var pos: Int = -1

    fun setColorCode(colorCode: String, pos: Int) {
        this.colorCode = colorCode
        this.pos = pos
        // Rebinds every row, so the previously highlighted row clears its animation and every row
        // takes the new color.
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var im_banner: CircleImageView = itemView.findViewById(R.id.im_banner)
        var im_frame: ImageView = itemView.findViewById(R.id.im_frame)
        var im_frameGif: ImageView = itemView.findViewById(R.id.im_frameGif)
        var tv_title: TextView = itemView.findViewById(R.id.tv_title)

        init {
            // adapterPosition is read at click time, so the extras describe the item this holder
            // shows when tapped.
            itemView.setOnClickListener {
                val intent = Intent(context, ProductListActivity::class.java)
                intent.putExtra("page_title", categoryList[adapterPosition].category)
                // An "All Products" category, matched ignoring case, sends only the title. An id
                // of -1 makes the name a search keyword. Any other category, for example "Chicken"
                // with id 5, sends type "category" and category "Chicken".
                if (!categoryList[adapterPosition].category.equals("All Products", true)) {
                    if (categoryList[adapterPosition].id == -1) {
                        intent.putExtra("search_keyword", categoryList[adapterPosition].category)
                    } else {
                        intent.putExtra("type", "category")
                        intent.putExtra("category", categoryList[adapterPosition].category)
                    }
                }
                context?.startActivity(intent)
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View =
            mInflater.inflate(R.layout.grid_category_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tv_title.text = categoryList[position].category
        // Keywords are tested in this order and the first hit wins, so "Sea caught chicken" gets
        // the chicken image.
        if (categoryList[position].category.contains("All products", true)) {
            holder.im_banner.setImageResource(R.drawable.all_fish)
        } else if (categoryList[position].category.contains("mutton", true)) {
            holder.im_banner.setImageResource(R.drawable.mutton)
        } else if (categoryList[position].category.contains("chicken", true)) {
            holder.im_banner.setImageResource(R.drawable.chicken)
        } else if (categoryList[position].category.contains("mushroom", true)) {
            holder.im_banner.setImageResource(R.drawable.mushroom)
        } else if (categoryList[position].category.contains("sea caught", true)) {
            holder.im_banner.setImageResource(R.drawable.pomfret)
        } else if (categoryList[position].category.contains("fresh water", true)) {
            holder.im_banner.setImageResource(R.drawable.hilsa)
        } else
            Glide.with(context!!).load(categoryList[position].image).placeholder(R.drawable.ic_fish_place_holder).error(R.drawable.ic_fish_place_holder).into(holder.im_banner)
        // Holders are recycled, so other rows must clear the GIF or they could still show an
        // earlier highlight.
        if (position == pos) {
            Glide.with(context!!).load(R.drawable.circle_animation).into(holder.im_frameGif)
        } else {
            Glide.with(context!!).clear(holder.im_frameGif)
        }
        // parseColor throws on a string it cannot read, and the catch then leaves the tint and
        // border as they were.
        try {
            ImageViewCompat.setImageTintList(
                holder.im_frame,
                ColorStateList.valueOf(Color.parseColor(colorCode))
            )
            holder.im_banner.borderColor = Color.parseColor(colorCode)
        } catch (ex: Exception) {
        }
    }

    override fun getItemCount(): Int {
        return categoryList.size
    }

}
