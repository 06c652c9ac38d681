/*
 * Feeds a list of image URLs to a slider, one page per URL, with each image loaded by Glide and
 * scaled with fitCenter. Views are inflated from the parent's context, while Glide uses the
 * context given to the constructor.
 */
package co.calnoria.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import co.calnoria.R

import com.bumptech.glide.Glide

/**
 * The images list is kept by reference, so addItem also changes the list the caller passed in.
 */
class VpImageSliderAdapter(
    private var images: ArrayList<String>,
    private var context: Context? = null
) :
    RecyclerView.Adapter<VpImageSliderAdapter.ImageViewHolder>() {
    inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView

        init {
            imageView = itemView.findViewById(R.id.im_sliderImage)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.image_slider_layout_item, parent, false)
        return ImageViewHolder(view)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val imageUrl: String = images.get(position)
        // fitCenter scales the whole image to fit inside the view, keeping its aspect ratio.
        Glide.with(context!!).load(imageUrl).fitCenter().into(holder.imageView)
    }

    /**
     * Appends to the same list that getItemCount reads. No notify call is made here, so the new
     * page only shows once the caller notifies the adapter. A null argument throws.
     */
    fun addItem(sliderItem: String?) {
        images.add(sliderItem!!)
    }

    override fun getItemCount(): Int {
        return images.size
    }
}
