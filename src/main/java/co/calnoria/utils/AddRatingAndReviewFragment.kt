/*
 * Dialog for writing or editing a rating and review of an ordered item and sending it to the
 * server. onViewCreated fills the product name, reviewer line, rating and text from the arguments.
 * The submit button calls submitReview, which checks the rating, disables the button and posts the
 * rating, text and product ids for the order item. When a reply arrives the button is enabled
 * again. A 401 opens OTP login and resubmits; success shows the server's message, tells the
 * listener and dismisses; an error shows the server's message.
 */
package co.calnoria.utils

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import co.calnoria.R
import co.calnoria.activities.BaseActivity
import co.calnoria.model.RatingReviewResponseModel
import co.calnoria.retrofitapi.ApiClient

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.net.HttpURLConnection

/**
 * Rating and review of one ordered item. Arguments: order_id (the order item the review is for),
 * product_name, product_type_id, product_variant_type_id and, when editing, name, review, rating.
 * The listener is null when Android re-creates the fragment; the review is then still sent.
 */
class AddRatingAndReviewFragment(private val listener: ReviewSubmitListener?) : DialogFragment() {

    /**
     * Android re-creates fragments through a no-argument constructor; this one supplies the null
     * listener.
     */
    constructor() : this(null)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_add_rating_review, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = arguments ?: Bundle()
        view.findViewById<TextView>(R.id.tv_reviewProductName).text = args.getString("product_name") ?: ""
        val name = args.getString("name")
        view.findViewById<TextView>(R.id.tv_reviewerName).apply {
            // With no name the line is hidden, though its text is still set.
            visibility = if (name.isNullOrBlank()) View.GONE else View.VISIBLE
            text = "Reviewing as $name"
        }
        // Fields are filled from the arguments only on first creation, so a rotation keeps what
        // the user typed or picked.
        if (savedInstanceState == null) {
            view.findViewById<RatingBar>(R.id.rb_reviewRating).rating = args.getInt("rating", 0).toFloat()
            // The stored review reads "orderItemId~customerId~text": only the text is edited.
            val review = args.getString("review") ?: ""
            // limit = 3 keeps any tilde inside the text. For example, "12~7~Fresh~tasty" edits
            // "Fresh~tasty", while "Fresh catch", with fewer than three parts, is edited whole.
            val parts = review.split("~", limit = 3)
            view.findViewById<EditText>(R.id.et_reviewText).setText(if (parts.size == 3) parts[2] else review)
        }
        view.findViewById<ImageView>(R.id.im_closeReview).setOnClickListener { dismiss() }
        view.findViewById<Button>(R.id.bt_submitReview).setOnClickListener { submitReview() }
    }

    override fun onStart() {
        super.onStart()
        // This is set in onStart, once the dialog window exists, so the dialog spans the full
        // screen width.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun submitReview() {
        val view = view ?: return
        // toInt truncates, so a half star (0.5) becomes 0 and is refused below, and 3.5 is sent as
        // 3.
        val rating = view.findViewById<RatingBar>(R.id.rb_reviewRating).rating.toInt()
        if (rating < 1) {
            Toast.makeText(requireContext(), "Please select a rating.", Toast.LENGTH_SHORT).show()
            return
        }
        val args = arguments ?: Bundle()
        val requestParam = HashMap<String, Any>()
        requestParam["rating"] = rating
        requestParam["review"] = view.findViewById<EditText>(R.id.et_reviewText).text.toString().trim()
        // A missing id is sent as 0, the default of Bundle.getInt.
        requestParam["product_type_id"] = args.getInt("product_type_id")
        requestParam["product_variant_type_id"] = args.getInt("product_variant_type_id")
        val submit = view.findViewById<Button>(R.id.bt_submitReview)
        // The button stays disabled until a reply or failure arrives, which stops a double tap
        // from posting the review twice.
        submit.isEnabled = false
        ApiClient.getApiInterface()?.addRatingReview(
            "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9",
            (activity as? BaseActivity)?.getCustomerDetails()?.token,
            args.getInt("order_id").toString(),
            requestParam
        )?.enqueue(object : Callback<RatingReviewResponseModel> {
            override fun onResponse(call: Call<RatingReviewResponseModel>, response: Response<RatingReviewResponseModel>) {
                // Once the fragment is detached the reply is dropped, because requireContext
                // throws when the fragment is not attached.
                if (!isAdded) return
                submit.isEnabled = true
                if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    OTPLoginDialog(requireActivity(), object : OTPLoginDialog.LoginSuccess {
                        override fun onLoginComplete() {
                            // The retry reads the rating and text from the view again, and runs
                            // only if the fragment is still attached.
                            if (isAdded) submitReview()
                        }
                    }).show()
                    return
                }
                if (response.isSuccessful && response.body() != null) {
                    Toast.makeText(requireContext(), response.body()!!.message, Toast.LENGTH_SHORT).show()
                    listener?.onReviewSubmitted(response.body()!!)
                    dismiss()
                } else {
                    try {
                        val msg = JSONObject(response.errorBody()?.string()).optString("message", "")
                        (activity as? BaseActivity)?.showErrorDialog(msg)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<RatingReviewResponseModel>, t: Throwable) {
                if (isAdded) submit.isEnabled = true
                t.printStackTrace()
            }
        })
    }

    interface ReviewSubmitListener {
        fun onReviewSubmitted(ratingReviewResponse: RatingReviewResponseModel)
    }
}
