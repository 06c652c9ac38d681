/*
 * Lists customer reviews in a RecyclerView and lets the signed-in customer edit their own reviews.
 * A review string may hold an order id and a customer id before the text, separated by "~".
 * Binding splits it, shows only the text, and shows an edit icon when the customer id matches the
 * one from the hosting BaseActivity. The edit icon opens AddRatingAndReviewFragment filled with
 * the old review, and a submit makes the hosting ProductDetailsActivity reload its reviews.
 * addItems swaps in a new list and toggles the outer ln_reviews container.
 */
package co.calnoria.adapters

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import co.calnoria.R
import co.calnoria.activities.BaseActivity
import co.calnoria.activities.ProductDetailsActivity
import co.calnoria.model.RatingReviewResponseModel
import co.calnoria.model.Review
import co.calnoria.utils.AddRatingAndReviewFragment
import kotlinx.android.synthetic.main.review_list_item.view.*
import java.util.ArrayList
import java.util.Locale

class ReviewListAdapter(private val context: Context?, private val ln_reviews: LinearLayout, private var actionClickListener: ActionClickListener) : RecyclerView.Adapter<ReviewListAdapter.ViewHolder>() {
    private var productReviews: ArrayList<Review> = ArrayList()
    private val mInflater: LayoutInflater

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.review_list_item, parent, false)
        return ViewHolder(view)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // The icon is hidden first because holders are recycled. It is shown again only for the
        // current customer's own review.
        holder.itemView.im_edit.visibility = View.GONE

        // Review text is stored as "orderId~customerId~text"
        if (productReviews[position].review != null && productReviews[position].review!!.contains("~")) {
            // limit = 3 keeps any later "~" inside the text, so "12~34~a~b" gives ["12", "34",
            // "a~b"]. The contains check guarantees at least two parts, so index 1 exists.
            val reviewParts: List<String> = productReviews[position].review!!.split("~", limit = 3)
            if (reviewParts.isNotEmpty()) {

                // The context must be a BaseActivity here. The customer id is compared as a string
                // against the second part.
                if (reviewParts[1] == ((context as BaseActivity)?.getCustomerDetails()?.id).toString()) {

                    holder.itemView.im_edit.visibility = View.VISIBLE
                    holder.itemView.im_edit.setOnClickListener {

                        showRatingReviewDialog(reviewParts[0],reviewParts[1],
                            productReviews[position].customer_name, productReviews[position].review,
                            productReviews[position].rating)
                    }
                }
            }
            // With only two parts, such as "12~34", the raw string is shown, ids included.
            val review = if (reviewParts.size == 3) reviewParts[2] else productReviews[position].review
            setValueWithNullCheck(data = review, textView = holder.itemView.tv_customerReview)

        } else {
            val review = productReviews[position].review
            setValueWithNullCheck(data = review, textView = holder.itemView.tv_customerReview)
        }

        val rating = productReviews[position].rating.toString()
        // rating is an integer, so a rating of 4 is shown as "4.0".
        setValueWithNullCheck(prefix = "", suffix = ".0", data = rating, textView = holder.itemView.tv_rating)

        holder.itemView.product_rating.rating = productReviews[position].rating.toFloat()

        var message = ""
        // Any rating outside 2 to 5, including 0 and 1, maps to "AWFUL".
        when (productReviews[position].rating) {
            2 -> message = "NOT UP TO THE MARK"
            3 -> message = "OKAY"
            4 -> message = "GOOD"
            5 -> message = "GREAT"
            else -> message = "AWFUL"

        }
        holder.itemView.tv_customerName.text = productReviews[position].customer_name.uppercase(Locale.getDefault()) + " \u25cf " + message
    }


    private fun showRatingReviewDialog(orderId: String, customerId: String,
                                       customerName: String?, review_str: String?,
                                       ratingOld: Int) {
        var bundle = Bundle()
        // The first review part must parse as an integer, or toInt throws NumberFormatException.
        // The context must be a ProductDetailsActivity for the casts here.
        bundle.putInt("order_id", orderId.toInt())
        val productName = (context as ProductDetailsActivity)?.productDetails?.name
        bundle.putString("product_name", productName)
        val productTypeId = context?.productDetails?.productTypeId
        // A missing product type id is sent as 0, and this path always sends 0 as the variant type
        // id.
        bundle.putInt("product_type_id", if (productTypeId == null) 0 else productTypeId)
        bundle.putInt("product_variant_type_id", 0)
        bundle.putString("name", customerName)
        bundle.putString("review", review_str)
        bundle.putInt("rating", ratingOld)
        // After a submit, the hosting activity reloads its rating and review details.
        val dialog = AddRatingAndReviewFragment(object : AddRatingAndReviewFragment.ReviewSubmitListener {
            override fun onReviewSubmitted(ratingReviewResponse: RatingReviewResponseModel) {
                (context as ProductDetailsActivity)?.getRatingReviewDetails()
            }

        })
        dialog.setArguments(bundle)
        dialog.show((context as AppCompatActivity).supportFragmentManager, "");

    }
    @Synchronized
    fun setValueWithNullCheck(prefix: String = "", suffix: String = "", data: String?, textView: TextView) {
        // Null or empty data hides the TextView. Otherwise the view is shown with the prefix and
        // suffix around the data.
        if (data != null && data.isNotEmpty()) {
            textView.visibility = View.VISIBLE
            textView.text = prefix + data + suffix
        } else {
            textView.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return productReviews.size
    }

    /**
     * Clears the list held until now, then keeps the caller's list itself rather than a copy.
     * ln_reviews is shown only when the new list has entries, and every row is rebound.
     */
    fun addItems(productReviews: ArrayList<Review>) {
        this.productReviews.clear()
        this.productReviews = productReviews
        if (productReviews.size > 0) {
            ln_reviews.visibility = View.VISIBLE
        } else {
            ln_reviews.visibility = View.GONE
        }
        notifyDataSetChanged()
    }

    interface ActionClickListener {
        fun onEditClick(pos: Int)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    init {
        mInflater = LayoutInflater.from(context)
    }
}
