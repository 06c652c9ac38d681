/*
 * Runs a product search as the user types, waiting for a pause in typing before each request. Each
 * edit cancels any pending search. Once the field holds three or more characters, a new search is
 * posted to run after `delay`. The search sends the saved pin code and the current text to the
 * product endpoint. The reply refills `productList` in place, and the adapter shows that list. The
 * "view all" link opens the full product list for `lastSearchString`, and it is visible only after
 * a reply with at least one product.
 */
package co.calnoria.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import co.calnoria.R
import co.calnoria.adapters.SearchedProductListAdapter
import co.calnoria.model.Data
import co.calnoria.model.ProductListObject
import co.calnoria.model.SearchProductReqModel
import co.calnoria.retrofitapi.ApiClient
import co.calnoria.utils.CustomRecyclerView
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchActivity : BaseActivity() {
    var last_text_edit: Long = 0
    var productListAdapter: SearchedProductListAdapter? = null
    /**
     * Debounce window: a search is posted this long after an edit that leaves three or more
     * characters in the field.
     */
    var delay: Long = 600 //(milliseconds)
    var searchString: String = ""
    var lastSearchString: String = ""
    /**
     * This same instance is handed to the adapter in `setupRecyclerView`, so replies clear and
     * refill it rather than assign a new list, which the adapter would not see.
     */
    var productList: ArrayList<Data> = ArrayList()
    var handler: Handler = Handler()


    /**
     * The runnable reads `searchString` when it runs, so the request uses the text as it stands
     * when the delay ends.
     */
    private val input_finish_checker = Runnable {
        if (System.currentTimeMillis() > last_text_edit + delay - 600) {

            getProducts()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        setupRecyclerView()
        findViewById<EditText>(R.id.et_search).requestFocus()
        findViewById<ImageButton>(R.id.image_back_button).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_viewAll).setOnClickListener {
            val intent = Intent(this, ProductListActivity::class.java)
            // Both extras carry `lastSearchString`, the latest term whose reply held products,
            // which can differ from the text now in the field.
            intent.putExtra("page_title", lastSearchString.toString())
            intent.putExtra("search_keyword", lastSearchString)
            startActivity(intent)
        }
        findViewById<EditText>(R.id.et_search).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(
                charSequence: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Cancelling here and posting again in `afterTextChanged` means a burst of typing
                // sends one request. For example, typing "fish" with gaps under 600 ms posts after
                // "fis", cancels that post on "h", and posts once more.
                handler.removeCallbacks(input_finish_checker)
            }

            override fun afterTextChanged(s: Editable) {
                searchString = s.toString()
                // One or two characters hide the spinner and post nothing, so the list keeps its
                // previous results.
                if (searchString.length > 0) {
                    if (searchString.length > 2) {
                        handler.postDelayed(input_finish_checker, delay)
                        findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
                    } else {
                        findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                    }
                } else {
                    findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                }
            }

            override fun beforeTextChanged(
                charSequence: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

        })
    }

    private fun setupRecyclerView() {
        productListAdapter = SearchedProductListAdapter(this, productList)
        findViewById<CustomRecyclerView>(R.id.rv_products).adapter = productListAdapter
    }

    private fun getProducts() {
        val requestModel = HashMap<String, String>()
        // `!!` throws if no pin code has been saved.
        requestModel["zipcode"] = getSavedPinCode()!!
        requestModel["product_name"] = searchString
        val mainRequest = SearchProductReqModel(0, requestModel, null, 8)
        val call: Call<ProductListObject>? = ApiClient.getApiInterface()?.getProducts("eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9", mainRequest)
        call?.enqueue(object : Callback<ProductListObject> {
            override fun onResponse(call: Call<ProductListObject>, response: Response<ProductListObject>) {
                // An answer for a term that has since been replaced is dropped.
                if (requestModel["product_name"] != searchString) return
                findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                findViewById<TextView>(R.id.tv_viewAll).visibility = View.GONE


                // A successful reply with no data clears the results and leaves "view all" hidden,
                // and `lastSearchString` keeps its previous term.
                if (response.isSuccessful && response.body() != null) {
                    if (response.body()!!.data.size > 0){
                        findViewById<TextView>(R.id.tv_viewAll).visibility = View.VISIBLE
                        lastSearchString = searchString
                        productList.clear()
                        productList.addAll(response.body()!!.data)
                        productListAdapter?.notifyDataSetChanged()
                    } else {
                        productList.clear()
                        productListAdapter?.notifyDataSetChanged()
                    }
                } else {
                    productList.clear()
                    productListAdapter?.notifyDataSetChanged()
                    // The error body is parsed as JSON for a "message" to show. If the body is
                    // missing or not JSON, the exception is printed and no dialog appears.
                    try {
                        val jObjError = JSONObject(response.errorBody()?.string())
                        val message = jObjError.optString("message", "")
                        showErrorDialog(message)
                        return
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            // On a network failure, only the spinner and link are hidden, and the list keeps what
            // it showed before.
            override fun onFailure(call: Call<ProductListObject>, t: Throwable) {
                findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                findViewById<TextView>(R.id.tv_viewAll).visibility = View.GONE

                t.printStackTrace()
            }
        })
    }

}
