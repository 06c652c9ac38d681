/*
 * Shows one product's detail page. The product arrives either as a serialized Data extra or as an
 * id that is fetched, and setupView then fills prices, images, rating, variants and the cart
 * buttons from productDetails. Several Retrofit calls then update their own sections as their
 * callbacks arrive: delivery slot, reviews, coupons, and a product search that fills the "similar"
 * and "recommended" lists. productDetails is the state every step reads. setupView runs again
 * after each variant tap, and the selectedVariantID and PACKET_PRODUCT values it sets are read
 * later when the order dialog builds the add-to-cart request.
 */
package co.calnoria.activities

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.View
import android.view.View.GONE
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.toBitmap
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import co.calnoria.R
import co.calnoria.adapters.CouponListAdapter
import co.calnoria.adapters.ProductListAdapter
import co.calnoria.adapters.ReviewListAdapter
import co.calnoria.adapters.VariantListAdapter
import co.calnoria.adapters.VpImageSliderAdapter
import co.calnoria.model.AddToCartModel
import co.calnoria.model.AdditionalData
import co.calnoria.model.CartResponseModel
import co.calnoria.model.CouponData
import co.calnoria.model.CouponListModel
import co.calnoria.model.Data
import co.calnoria.model.DeliverySlotDetails
import co.calnoria.model.ProductListObject
import co.calnoria.model.ProductVariant
import co.calnoria.model.RatingReviewDetailsModel
import co.calnoria.model.Review
import co.calnoria.model.SearchProductReqModel
import co.calnoria.retrofitapi.ApiClient
import co.calnoria.utils.CustomRecyclerView
import co.calnoria.utils.OTPLoginDialog
import co.calnoria.utils.TagLayout

import com.bumptech.glide.Glide
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.HashMap

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Everything after setContentView is looked up through findViewById, so every method here expects
 * activity_product_details to be the inflated layout. Network answers write straight into those
 * views from the Retrofit callbacks.
 */
class ProductDetailsActivity : BaseActivity() {
    /**
     * Set to true in setupView when the first variant is a packet. Nothing in this class sets it
     * back to false, so once true it stays true for any later product shown through onNewIntent.
     * showOrderOptionDialog and the variant adapter both read it.
     */
    private var PACKET_PRODUCT = false

    /**
     * setupView shows tv_viewAll only when the variant count is above this value, so 51 variants
     * show it and 50 do not.
     */
    private val max_variant_size = 50
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private var behavior: BottomSheetBehavior<*>? = null
    /**
     * The product being shown. It is set from the intent extra or from the details response, and
     * nearly every method reads it with !!, so those methods must only run after it has been
     * assigned.
     */
    var productDetails: Data? = null
    /**
     * This list is cleared in setupView but never filled. Handing it to the adapter empties the
     * review list until getRatingReviewDetails supplies new items.
     */
    private var productReviews: ArrayList<Review> = ArrayList()
    private var mReviewListAdapter: ReviewListAdapter? = null
    private var myIntent: Intent? = null
    /**
     * Filled once in onCreate. showOrderOptionDialog measures into its own local copy and does not
     * use this one.
     */
    private var displayMetrics: DisplayMetrics = DisplayMetrics()

    private lateinit var vpImageSlider: ViewPager2
    private lateinit var adapter: VpImageSliderAdapter
    /**
     * Holds one indicator per image of the current slider and is rebuilt by every setImageSlider
     * call. The page callback indexes it by page position, so its size must equal the adapter's
     * item count.
     */
    private lateinit var dots: Array<ImageView>
    /**
     * Kept between setImageSlider calls so that the previous callback can be unregistered. It is
     * null until the first slider is built.
     */
    private var dotsCallback: ViewPager2.OnPageChangeCallback? = null
    /**
     * Stays -1 until setupView picks a variant. Non-PROCESSED products use the default variant
     * here, PROCESSED products use the first variant. The value is sent as the variant id in the
     * AddToCartModel.
     */
    private var selectedVariantID = -1
    /**
     * This reads the same two extras as onCreate and rebuilds the page for the new product, with
     * its own variant list. The cart count is not refreshed here.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        myIntent = intent
        // Clearing the adapter forces setVariantView to build a new VariantListAdapter for the new
        // product. That method only builds one when there is no adapter or the adapter is empty.
        findViewById<RecyclerView>(R.id.rv_variants).adapter = null
        if (myIntent?.hasExtra("data") == true) {
            productDetails = myIntent?.getSerializableExtra("data") as Data
            setupView()
        } else {
            // getIntExtra returns -1 when there is no product_id extra. In that case nothing is
            // fetched and the screen keeps the previous product.
            val productId = myIntent?.getIntExtra("product_id", -1)
            if (productId == null || productId != -1) {
                getProductDetails(productId!!)
            }
        }
    }

    /**
     * Reads the product source from the intent, wires the rating and share taps, creates the
     * review adapter once, and starts the coupon request. The product-dependent loading goes
     * through setupView, either at once or after getProductDetails answers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the layout draw under the status bar while keeping insets stable.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        // Fills the displayMetrics field with the screen size before the layout is set.
        windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        setContentView(R.layout.activity_product_details)

        firebaseAnalytics = Firebase.analytics
        myIntent = intent
        // A plain let runs even when the intent is null, which is why the checks inside use it?.
        myIntent.let {
            if (it?.hasExtra("data") == true) {
                productDetails = it.getSerializableExtra("data") as Data
                // When the full product is passed in, the cart count, page and product lists can
                // all load at once. productDetails.id must be non-null here because of the !!.
                getCartItems(
                    findViewById<TextView>(R.id.tv_cartCount),
                    productDetails?.id!!
                )
                setupView()
                // getProducts classifies results against productDetails, so it must run after
                // productDetails is assigned. On the id path it is called from the details
                // callback instead.
                getProducts()
            } else {
                val id = it?.getIntExtra("product_id", -1)
                if (id == null || id != -1) {
                    // The details request is asynchronous, so setupView and getProducts run later
                    // from its callback, while getCartItems below runs immediately with the raw
                    // id.
                    getProductDetails(id!!)
                }
                getCartItems(findViewById<TextView>(R.id.tv_cartCount), id)
            }
        }
        findViewById<LinearLayout>(R.id.ln_rating).setOnClickListener {
            // Animates the scroll to the top of the review section over 1000 ms.
            findViewById<NestedScrollView>(R.id.nestedScrollView).smoothScrollTo(
                0,
                findViewById<LinearLayout>(R.id.ln_reviews).top,
                1000,
            )
        }
        findViewById<CardView>(R.id.ln_share).setOnClickListener {
            // Reads productDetails at tap time. If nothing has loaded yet, the name falls back to
            // "" and the id to 0.
            shareProduct(productDetails?.name?.trim() ?: "", productDetails?.id ?: 0)
        }
        // Created once per activity. Later loads only swap its items through addItems, from
        // setupView and getRatingReviewDetails.
        mReviewListAdapter = ReviewListAdapter(
            this, findViewById<LinearLayout>(R.id.ln_reviews),
            ProductDetailsActivityReviewClickListener()
        )
        findViewById<CustomRecyclerView>(R.id.rv_reviews).adapter = mReviewListAdapter
        mReviewListAdapter?.addItems(productReviews)

        // Coupons do not depend on the product, so they load only here. onNewIntent does not
        // request them again.
        getCoupons()
    }

    /**
     * The picture shown, from im_productImage or else the slider's page, is written to
     * cache/images/shared_image.png and overwritten on each share. Without one, only the text goes.
     */
    private fun shareProduct(productName: String, productID: Int) {
        // Get the ImageView that shows the picture
        val imageView = if (findViewById<ImageView>(R.id.im_productImage).visibility == View.VISIBLE)
            findViewById<ImageView>(R.id.im_productImage)
        else findViewById<ViewPager2>(R.id.vp_image_slider).findViewById<ImageView>(R.id.im_sliderImage)

        // Get the drawable from the ImageView
        val drawable = imageView?.drawable

        // Convert the drawable to a bitmap
        val bitmap = drawable?.toBitmap()

        // Save the bitmap to a file
        val cachePath = File(cacheDir, "images")
        cachePath.mkdirs() // Create the directory if not present
        val imagePath = File(cachePath, "shared_image.png")

        if (bitmap != null) {
            val stream = FileOutputStream(imagePath) // Overwrites if exists
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            stream.flush()
            stream.close()
        }

        // Get the image URI using FileProvider
        val imageUri = if (bitmap == null) null else try {
            // The authority string must match a FileProvider declared for the app. If it does not
            // match, the exception leaves the URI null and the share goes ahead with text only.
            FileProvider.getUriForFile(applicationContext, "co.calnoria.provider", imagePath)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        // setupView hides tv_sp for non-PROCESSED products, so their per-item price in
        // tv_productPrice is shared instead of the per-kg price.
        val price = if (findViewById<TextView>(R.id.tv_sp).visibility == View.VISIBLE)
            findViewById<TextView>(R.id.tv_sp).text.toString()
        else findViewById<TextView>(R.id.tv_productPrice).text.toString()
        // Create the share intent
        val productLink = "https://www.shop.example/product?ref=$productID"
        // The backticks and asterisks are sent as literal characters. Chat apps that read that
        // markup show them as monospace and bold.
        val shareBody = "```Check this out!```\n*$productName*\n$price Only\n\n$productLink"

        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, shareBody)
            putExtra(Intent.EXTRA_STREAM, imageUri)
            type = "image/*"
            // Lets the receiving app read the content URI without storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // Check if there's an app to handle the intent
        if (shareIntent.resolveActivity(packageManager) != null) {
            startActivity(Intent.createChooser(shareIntent, "Share Product"))
        } else {
            Toast.makeText(this, "No app available to share the product", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs one product search for the saved pin code and splits the results into a "similar" list
     * and a "recommended" list. Both sections stay hidden unless the response fills them. Call it
     * only after productDetails is set, or the callback returns without showing anything.
     */
    internal fun getProducts() {
        // Both sections start hidden, so a failed or empty search leaves neither visible.
        findViewById<LinearLayout>(R.id.ln_similarProducts).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ln_recommendedProducts).visibility = View.GONE
        val searchQuery: MutableMap<String, String> = HashMap()
        // A saved pin code is required; a null one throws at the !!.
        searchQuery["zipcode"] = getSavedPinCode()!!
        val searchProductReqModel =
            SearchProductReqModel(0, searchQuery, size = 100)
        val apiInterface = ApiClient.getApiInterface()
        val call = apiInterface?.getProducts("eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9", searchProductReqModel)
        call?.enqueue(object : Callback<ProductListObject> {
            override fun onResponse(
                call: Call<ProductListObject>,
                response: Response<ProductListObject>
            ) {
                if (response.isSuccessful && response.body()?.data != null && response.body()!!.data.size > 0) {
                    // The list is mutated below by removeAll and by the shuffle, so it has to be a
                    // mutable ArrayList.
                    val productListObject = response.body()!!.data as ArrayList
                    // Classifying needs the current product. Without it nothing is grouped, and
                    // the recommended list is not filled or shown.
                    productDetails ?: return
                    findViewById<LinearLayout>(R.id.ln_recommendedProducts).visibility =
                        View.VISIBLE
                    // Checked in order, the first of "chicken", "mutton" and "mushroom" found in
                    // the product name (ignoring case) picks the keyword. For example, "Chicken
                    // Curry Cut" keeps every result whose name contains "chicken". Any other name
                    // falls through to the category match.
                    if (productDetails?.name!!.contains("chicken", true)) {
                        val filteredList = productListObject.filter { product ->
                            product.name?.contains("chicken", true) == true
                        } as ArrayList

                        // At least two matches are needed. A single match, which may be the
                        // current product itself, stays in the pool and goes to the recommended
                        // list.
                        if (filteredList.size > 1) {
                            setProductListAdapter(
                                filteredList,
                                findViewById<CustomRecyclerView>(R.id.rv_similarProducts)
                            )
                            // Removing the shown matches means the recommended list does not
                            // repeat them.
                            productListObject.removeAll(filteredList)
                            findViewById<LinearLayout>(R.id.ln_similarProducts).visibility =
                                View.VISIBLE

                        }
                    } else if (productDetails?.name!!.contains("mutton", true)) {
                        val filteredList = productListObject.filter { product ->
                            product.name?.contains("mutton", true) == true
                        } as ArrayList
                        if (filteredList.size > 1) {
                            setProductListAdapter(
                                filteredList,
                                findViewById<CustomRecyclerView>(R.id.rv_similarProducts)
                            )
                            productListObject.removeAll(filteredList)
                            findViewById<LinearLayout>(R.id.ln_similarProducts).visibility =
                                View.VISIBLE

                        }
                    } else if (productDetails?.name!!.contains("mushroom", true)) {
                        val filteredList = productListObject.filter { product ->
                            product.name?.contains("mushroom", true) == true
                        } as ArrayList
                        if (filteredList.size > 1) {
                            setProductListAdapter(
                                filteredList,
                                findViewById<CustomRecyclerView>(R.id.rv_similarProducts)
                            )
                            productListObject.removeAll(filteredList)
                            findViewById<LinearLayout>(R.id.ln_similarProducts).visibility =
                                View.VISIBLE

                        }
                    } else {
                        // Matches by category name containment, ignoring case. When the current
                        // category is null the search text is "", and every category contains "",
                        // so every product with a category counts as similar. Every result must
                        // have product_categorie, because the !! throws otherwise.
                        val filteredList = productListObject.filter { product ->
                            product.product_categorie!!.category?.contains(
                                productDetails?.product_categorie?.category ?: "",
                                true
                            ) == true
                        } as ArrayList
                        if (filteredList.size > 1) {
                            setProductListAdapter(
                                filteredList,
                                findViewById<CustomRecyclerView>(R.id.rv_similarProducts)
                            )
                            productListObject.removeAll(filteredList)
                            findViewById<LinearLayout>(R.id.ln_similarProducts).visibility =
                                View.VISIBLE

                        }
                    }
                    // Whatever is left, or the whole list if no similar group was formed, becomes
                    // the recommended list. Nothing here removes the current product from it.
                    setProductListAdapter(
                        productListObject,
                        findViewById<CustomRecyclerView>(R.id.rv_recommendedProducts)
                    )
                }
            }

            override fun onFailure(call: Call<ProductListObject>, t: Throwable) {
                // On failure both sections simply stay hidden.
                t.printStackTrace()
            }
        })
    }

    /**
     * Shuffles the list in place and attaches a horizontal product adapter. The adapter and the
     * click handler get the same list object, so item positions agree between them.
     */
    private fun setProductListAdapter(
        productList: ArrayList<Data>,
        recyclerView: CustomRecyclerView?
    ) {
        Collections.shuffle(productList)
        val productAdapter = ProductListAdapter(
            this, productList, "product_horizontal",
            ProductDetailsActivityRecommendedProductClick(productList, this))
        // A null item animator turns off the RecyclerView's change animations for these lists.
        recyclerView?.itemAnimator = null
        recyclerView?.adapter = productAdapter
    }

    /**
     * Loads the customer's coupons for the saved pin code and shows the coupon section only when
     * the list is non-empty. The token may be null for a customer who is not logged in.
     */
    private fun getCoupons() {
        findViewById<LinearLayout>(R.id.ln_coupons).visibility = View.GONE
        val apiInterface = ApiClient.getApiInterface()
        val customerCoupons = apiInterface?.getCustomerCoupons(
            "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9",
            getCustomerDetails()?.token,
            getSavedPinCode()!!.toInt()
        )
        customerCoupons?.enqueue(object : Callback<CouponListModel?> {
            override fun onFailure(call: Call<CouponListModel?>, t: Throwable) {
                // On failure the shimmer is hidden and the list made visible, but ln_coupons was
                // set to GONE above, so the section stays hidden.
                findViewById<ShimmerFrameLayout>(R.id.ll_simmer).visibility = View.GONE
                findViewById<CustomRecyclerView>(R.id.rv_coupons).visibility =
                    View.VISIBLE
                t.printStackTrace()
            }

            override fun onResponse(
                call: Call<CouponListModel?>,
                response: Response<CouponListModel?>
            ) {
                if (response.isSuccessful && response.body() != null && response.body()?.data != null && response.body()?.data!!.isNotEmpty()) {
                    findViewById<LinearLayout>(R.id.ln_coupons).visibility = View.VISIBLE
                    findViewById<CustomRecyclerView>(R.id.rv_coupons).adapter =
                        CouponListAdapter(
                            this@ProductDetailsActivity,
                            response.body()?.data as ArrayList<CouponData>,
                            ProductDetailsActivityCouponClickListener(this@ProductDetailsActivity),
                            "product"
                        )
                } else {
                    findViewById<CustomRecyclerView>(R.id.rv_coupons).visibility = View.GONE
                }
            }
        })
    }

    /**
     * Fills every product-dependent view from productDetails and reassigns the button listeners,
     * so calling it again simply refreshes the page. Non-PROCESSED products are priced per item
     * from the default variant and return early after building the variant list. PROCESSED
     * products fall through to per-kg pricing from the first variant. It also restarts the
     * delivery and review requests on every call, including each variant tap.
     */
    fun setupView() {
        getDeliveryDetails()
        // Empties the shown reviews so that the previous product's reviews do not stay visible
        // while the new request runs.
        productReviews.clear()
        mReviewListAdapter?.addItems(productReviews)
        getRatingReviewDetails()
        findViewById<ShimmerFrameLayout>(R.id.ll_simmer)?.visibility = View.GONE
        findViewById<TextView>(R.id.tv_maxSaleLimit)?.visibility = View.GONE
        findViewById<TextView>(R.id.tv_returnable)?.visibility = View.GONE
        findViewById<FrameLayout>(R.id.fm_product).visibility = View.VISIBLE
        // Net weight is the default text. It is replaced only when the type is both cleaned and
        // whole; if either flag is null, the !! throws inside the try and the default stays.
        findViewById<TextView>(R.id.tv_info).text = "Price based on net weight of the product"
        try {
            if (productDetails?.product_type?.is_cleaned!! && productDetails?.product_type?.is_whole!!)
                findViewById<TextView>(R.id.tv_info).text =
                    "Price is based on gross weight of whole product"
        } catch (e: Exception) {
            e.printStackTrace()
        }
        findViewById<TextView?>(R.id.tv_review)?.visibility = GONE
        if (productDetails?.product_type?.avg_rating == null) {
            findViewById<RatingBar>(R.id.product_rating).rating = 0f
            findViewById<TextView>(R.id.tv_ratingValue).text = "0.0"
        } else {
            try {
                findViewById<RatingBar>(R.id.product_rating).rating =
                    Math.round(productDetails?.product_type?.avg_rating!!).toFloat()
                findViewById<TextView>(R.id.tv_ratingValue).text =
                    findViewById<RatingBar>(R.id.product_rating).rating.toString()
            } catch (e: Exception) {
                findViewById<RatingBar>(R.id.product_rating).rating = 0f
                findViewById<TextView>(R.id.tv_ratingValue).text = "0.0"

            }
        }

        // An absent variant list throws at the !!, so the product must come with its variants.
        if (productDetails?.product_variants?.size!! > max_variant_size)
            findViewById<TextView>(R.id.tv_viewAll).visibility = View.VISIBLE
        else
            findViewById<TextView>(R.id.tv_viewAll).visibility = View.GONE


        // setOnClickListener replaces any earlier listener, so repeated setupView calls do not
        // stack handlers.
        findViewById<ImageView>(R.id.im_back).setOnClickListener {
            finish()
        }
        findViewById<FrameLayout>(R.id.fm_cart).setOnClickListener {
            // Logged in means customer details with a token. After the OTP dialog reports back,
            // this is checked again.
            if (getCustomerDetails() != null && getCustomerDetails()?.token != null) {
                startActivity(Intent(this@ProductDetailsActivity, CartListActivity::class.java))
            } else {
                OTPLoginDialog(this, object : OTPLoginDialog.LoginSuccess {
                    override fun onLoginComplete() {
                        if (getCustomerDetails() != null && getCustomerDetails()?.token != null) {
                            startActivity(
                                Intent(
                                    this@ProductDetailsActivity,
                                    CartListActivity::class.java
                                )
                            )
                        } else {
                            showToast("Login to view cart!")
                        }
                    }

                }).show()
            }
        }
        findViewById<CardView>(R.id.ln_addToCart).setOnClickListener {
            try {
                // A first variant that is not filterable marks the product as complementary, and
                // the tap offers a search for similar products instead of ordering. An empty
                // variant list throws inside the try and falls through to the normal order flow.
                if (productDetails?.product_variants!![0].is_filterable
                        .not()
                ) {
                    val builder = AlertDialog.Builder(this@ProductDetailsActivity)
                    builder.setMessage("This item is complementary, and it will be automatically added to your cart!\nWould you like to buy a similar product?")

                    builder.setPositiveButton("YES") { dialog, _ ->
                        val intent =
                            Intent(this@ProductDetailsActivity, ProductListActivity::class.java)
                        // The search keyword is the first word of the name, so "Prawns Large"
                        // searches "Prawns". A name with no space is used whole.
                        val searchKeyword = if (productDetails?.name?.contains(' ')!!)
                            productDetails?.name!!.substring(
                                0,
                                productDetails?.name!!.indexOf(' ')
                            )
                        else productDetails?.name ?: ""
                        intent.putExtra("page_title", productDetails?.name ?: "All Products")
                        intent.putExtra("search_keyword", searchKeyword)
                        startActivity(intent)
                        dialog.dismiss()
                    }
                    builder.setNegativeButton("NOT NOW") { dialog, _ ->
                        dialog.dismiss()
                    }
                    builder.create().apply {
                        // Not cancelable, so the dialog only closes through one of its two
                        // buttons.
                        setCancelable(false)
                        show()
                    }
                    // Leaves the click handler so that a complementary item never reaches the
                    // order dialog.
                    return@setOnClickListener
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (getCustomerDetails() != null && getCustomerDetails()?.token != null) {
                // The button's own text acts as state: AddToCart sets it to "Go to cart" after
                // success, and onVariantClick resets it to "Add to cart". The comparison ignores
                // case.
                if (findViewById<TextView>(R.id.tv_addToCart).text.toString()
                        .equals("go to cart", true)
                ) {
                    startActivity(
                        Intent(
                            this@ProductDetailsActivity,
                            CartListActivity::class.java
                        )
                    )
                    finish()
                } else {
                    showOrderOptionDialog()
                }
            } else {
                OTPLoginDialog(this, object : OTPLoginDialog.LoginSuccess {
                    override fun onLoginComplete() {
                        if (getCustomerDetails() != null && getCustomerDetails()?.token != null) {
                            if (findViewById<TextView>(R.id.tv_addToCart).text.toString()
                                    .equals("go to cart", true)
                            ) {
                                startActivity(
                                    Intent(
                                        this@ProductDetailsActivity,
                                        CartListActivity::class.java
                                    )
                                )
                                finish()
                            } else {
                                showOrderOptionDialog()
                            }
                        } else {
                            showToast("Login to add to cart!")
                        }
                    }
                }).show()
            }
        }
        findViewById<TextView>(R.id.tv_mrp).paintFlags =
            findViewById<TextView>(R.id.tv_mrp).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        findViewById<TextView?>(R.id.tv_title)?.text = productDetails?.name

        // Logged one second later and read from tv_title at that moment. Because this runs on
        // every setupView call, each variant tap logs another screen view.
        Handler(Looper.getMainLooper()).postDelayed({
            logEvent("Shop Product Details - ${getSavedPinCode()} - Mob:${getCustomerDetails()?.mobile ?: ""} - Product:${findViewById<TextView?>(R.id.tv_title)?.text}")
        }, 1000)

        findViewById<TextView?>(R.id.tv_fishType)?.text =
            productDetails?.product_type?.type
        try {
            // Only the first variant decides the returnable note. A missing or empty list is
            // caught and the note stays hidden.
            if (productDetails?.product_variants!![0].not_returnable)
                findViewById<TextView?>(R.id.tv_returnable)?.visibility = View.VISIBLE
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            // The unit label is shown by default and hidden only for packet products.
            findViewById<TextView?>(R.id.tv_unit)?.visibility = View.VISIBLE
            if (productDetails?.product_variants!![0].is_packet) {
                PACKET_PRODUCT = true
                findViewById<TextView?>(R.id.tv_unit)?.visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        setValueWithNullCheck(
            data = productDetails?.product_type?.scientific_name,
            textView = findViewById<TextView>(R.id.tv_scName)
        )
        setValueWithNullCheck(
            data = productDetails?.description,
            textView = findViewById<TextView>(R.id.tv_desc)
        )
        // Any process_type other than "PROCESSED", including null, takes the variant-based branch,
        // because equals on a null receiver returns false here.
        if ((productDetails?.process_type).equals("PROCESSED", true).not()) {
            findViewById<LinearLayout>(R.id.ln_minimumOrder).visibility = GONE
            findViewById<TagLayout>(R.id.tag_layout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_info).isSelected = true
            findViewById<TextView>(R.id.tv_sp).visibility = GONE
            findViewById<TextView>(R.id.tv_mrp).visibility = GONE
            val defaultVariant =
                productDetails?.product_variants!!.firstOrNull { it.is_default }
            // If no variant is marked default, the first one is marked and setupView runs again.
            // The second call finds that default, so it recurses only once, but it also restarts
            // the delivery and review requests. An empty variant list throws at [0].
            if (defaultVariant == null) {
                productDetails?.product_variants!![0].is_default = true
                selectedVariantID =
                    productDetails?.product_variants!![0].id
                setupView()
                return
            }

            // The image source is picked in order: the default variant's images, then the product
            // type's images, then the single image view. isNullOrEmpty never returns null, so the
            // elvis fallback has no effect and the test is simply "has images".
            if ((defaultVariant.product_variant_type?.image.isNullOrEmpty()
                    ?: true).not() == true
            )
                setImageSlider(defaultVariant.product_variant_type?.image ?: ArrayList())
            else if (productDetails!!.product_type.image.isNullOrEmpty().not())
                setImageSlider(productDetails!!.product_type.image ?: ArrayList())
            else {
                findViewById<FrameLayout>(R.id.fm_slider).visibility = View.GONE
                findViewById<ImageView>(R.id.im_productImage).visibility = View.VISIBLE
            }
            selectedVariantID = defaultVariant.id

            // The daily limit is shown in pieces: a limit of 2000 with an item weight of 500 gives
            // 4 pcs/day.
            if (defaultVariant.max_order_weight_per_day > 0) {
                findViewById<TextView>(R.id.tv_maxSaleLimit).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_maxSaleLimit).text =
                    "This product is in special discount. You are allowed to order ${
                        defaultVariant.max_order_weight_per_day / defaultVariant.item_weight
                    } pcs/day only."
            } else {
                findViewById<TextView>(R.id.tv_maxSaleLimit).visibility = View.GONE
            }

            findViewById<TextView>(R.id.tv_productPrice).text =
                "\u20B9" + DecimalFormat("#,###").format((defaultVariant.selling_price / 1000.0 * defaultVariant.item_weight).toInt()) + "/-"
            findViewById<TextView>(R.id.tv_unit).text =
                getWeightText(defaultVariant)
            findViewById<TextView>(R.id.tv_mrp).setTextColor(
                ContextCompat.getColor(
                    this@ProductDetailsActivity, R.color.text_color_secondary
                )
            )
            findViewById<TextView>(R.id.tv_mrp).textSize = 18f
            // The MRP uses the same per-item formula, without grouping separators.
            setValueWithNullCheck(
                "\u20B9",
                "/-",
                (defaultVariant.mrp / 1000.0 * defaultVariant.item_weight).toInt().toString(),
                findViewById<TextView>(R.id.tv_mrp)
            )
            if (defaultVariant.mrp > defaultVariant.selling_price) {
                // The percentage is truncated: an MRP of 600 and a price of 480 give 120 / 600 ×
                // 100 = 20, shown as "20% off". When the MRP is below the price, only the badge is
                // hidden and the struck-through MRP stays.
                val discount =
                    ((defaultVariant.mrp - defaultVariant.selling_price) / defaultVariant.mrp.toDouble()) * 100
                findViewById<TextView>(R.id.tv_off).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_off).text = "${discount.toInt()}% off"
            } else if (defaultVariant.mrp == defaultVariant.selling_price) {
                findViewById<TextView>(R.id.tv_mrp).visibility = GONE
                findViewById<TextView>(R.id.tv_off).visibility = GONE
            } else {
                findViewById<TextView>(R.id.tv_off).visibility = GONE
            }
            // The return skips the PROCESSED setup below.
            setVariantView()
            return
        }
        // PROCESSED products always order the first variant.
        selectedVariantID = productDetails?.product_variants!![0].id
        findViewById<LinearLayout>(R.id.ln_minimumOrder).visibility = View.VISIBLE
        findViewById<TagLayout>(R.id.tag_layout).visibility = GONE
        findViewById<LinearLayout>(R.id.ln_wholePrice).visibility = GONE
        findViewById<TextView>(R.id.tv_sp).setTextColor(
            ContextCompat.getColor(
                this@ProductDetailsActivity, R.color.text_color_dark
            )
        )
        findViewById<TextView>(R.id.tv_sp).textSize = 24f
        findViewById<TextView>(R.id.tv_mrp).textSize = 17f
        findViewById<TextView>(R.id.tv_sp).typeface = Typeface.DEFAULT
        findViewById<TextView>(R.id.tv_mrp).typeface = Typeface.DEFAULT
        findViewById<TextView>(R.id.tv_info).isSelected = true


        // The slider is set up only when the type has images; otherwise the slider keeps whatever
        // state it had.
        productDetails?.product_type?.image?.takeIf { it.isNotEmpty() }?.let {
            setImageSlider(
                it
            )
        }
        val maxOrderWeightPerDay =
            productDetails?.product_variants!![0].max_order_weight_per_day

        if (productDetails?.product_variants!![0].max_order_weight_per_day > 0) {
            findViewById<TextView>(R.id.tv_maxSaleLimit).visibility = View.VISIBLE
            val availableMaxQTYGrams =
                productDetails?.product_variants!![0].max_order_weight_per_day.toDouble()
            // Limits of 1000 g or more are shown in kg with a fraction, so 1500 shows as "1.5
            // kg/day" and 1000 as "1.0 kg/day". Smaller limits show whole grams, so 750 shows as
            // "750 gm/day".
            if (availableMaxQTYGrams >= 1000) {
                findViewById<TextView>(R.id.tv_maxSaleLimit).text =
                    "This product is in special discount. You are allowed to order ${availableMaxQTYGrams / 1000} kg/day only."
            } else {
                findViewById<TextView>(R.id.tv_maxSaleLimit).text =
                    "This product is in special discount. You are allowed to order ${availableMaxQTYGrams.toInt()} gm/day only."
            }
        } else {
            findViewById<TextView>(R.id.tv_maxSaleLimit).visibility = GONE
        }


        if (productDetails?.product_type != null && !productDetails?.product_type?.image.isNullOrEmpty())
            Glide.with(this@ProductDetailsActivity)
                .load(productDetails?.product_type?.image?.firstOrNull())
                .placeholder(R.drawable.ic_fish_place_holder)
                .error(R.drawable.ic_fish_place_holder)
                .into(findViewById<ImageView>(R.id.im_productImage))
        else
            findViewById<ImageView>(R.id.im_productImage).setImageResource(R.drawable.ic_fish_place_holder)

        setValueWithNullCheck(
            suffix = "gm",
            data = productDetails?.minimum_weight.toString(),
            textView = findViewById<TextView>(R.id.tv_minSale)
        )
        // Here the MRP and price are shown per kg, not multiplied by an item weight as in the
        // other branch.
        setValueWithNullCheck(
            "\u20B9",
            "/kg",
            productDetails?.product_variants!![0].mrp.toString(),
            findViewById<TextView>(R.id.tv_mrp)
        )
        setValueWithNullCheck(
            "\u20B9", "/kg",
            productDetails?.product_variants!![0].selling_price.toString(),
            findViewById<TextView>(R.id.tv_sp)
        )
        val mrp = productDetails?.product_variants!![0].mrp

        // Uses the same truncated discount formula as the variant branch, applied to the first
        // variant's per-kg values.
        if (productDetails?.product_variants!![0].mrp > productDetails?.product_variants!![0].selling_price) {
            val discount =
                ((productDetails?.product_variants!![0].mrp - productDetails?.product_variants!![0].selling_price) / productDetails?.product_variants!![0].mrp.toDouble()) * 100
            findViewById<TextView>(R.id.tv_off).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_off).text = "${discount.toInt()}% off"
        } else if (productDetails?.product_variants!![0].mrp == productDetails?.product_variants!![0].selling_price) {
            findViewById<TextView>(R.id.tv_mrp).visibility = GONE
            findViewById<TextView>(R.id.tv_off).visibility = GONE
        } else {
            findViewById<TextView>(R.id.tv_off).visibility = GONE
        }
    }

    /**
     * Sends a screen_view analytics event whose screen_name carries the given text.
     */
    private fun logEvent(screenName: String) {
        val params = Bundle()
        params.putString("screen_name", screenName)

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params)
    }

    /**
     * Builds the image pager and its dot indicator from a list of image URLs. Each caller in this
     * class passes a non-empty list, and the dots[0] access below relies on that. With one image
     * the pager is hidden and the image goes into im_productImage instead, though one dot is still
     * built.
     */
    private fun setImageSlider(productImages: ArrayList<String>) {
        vpImageSlider = findViewById<ViewPager2>(R.id.vp_image_slider)
        val sliderDotspanel = findViewById(R.id.dotsLayout) as LinearLayout
        // Clears the previous slider's dots so they do not pile up over repeated calls.
        sliderDotspanel.removeAllViews()
        vpImageSlider.adapter =
            VpImageSliderAdapter(productImages, this@ProductDetailsActivity).also {
                adapter = it
            }
        // Only two or more images use the pager.
        if (adapter.itemCount > 1) {
            findViewById<FrameLayout>(R.id.fm_slider).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.im_productImage).visibility = View.GONE
        } else {
            findViewById<FrameLayout>(R.id.fm_slider).visibility = View.GONE
            findViewById<ImageView>(R.id.im_productImage).visibility = View.VISIBLE
            Glide.with(this@ProductDetailsActivity)
                .load(productImages.firstOrNull())
                .placeholder(R.drawable.ic_fish_place_holder)
                .error(R.drawable.ic_fish_place_holder)
                .into(findViewById<ImageView>(R.id.im_productImage))
        }

        // One dot per image, which keeps dots.size equal to the adapter's item count used by the
        // page callback.
        dots = Array(productImages.size) {
            ImageView(this@ProductDetailsActivity)
        }
        dots.forEach { dot ->
            dot.apply {
                setImageDrawable(
                    ContextCompat.getDrawable(
                        this@ProductDetailsActivity,
                        R.drawable.dot_inactive
                    )
                )
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                )
                // setMargins takes pixels, so the gap between dots changes with screen density.
                params.setMargins(8, 0, 8, 0)
                sliderDotspanel.addView(this, params)
            }
        }
        dots[0].apply {
            setImageDrawable(
                ContextCompat.getDrawable(
                    this@ProductDetailsActivity,
                    R.drawable.dot_active
                )
            )
        }

        for (i in dots.indices) {
            dots[i].setImageDrawable(
                ContextCompat.getDrawable(
                    this@ProductDetailsActivity,
                    R.drawable.dot_inactive
                )
            )
        }

        // Set the first dot as active
        dots[0].setImageDrawable(
            ContextCompat.getDrawable(
                this@ProductDetailsActivity,
                R.drawable.dot_active
            )
        )

        // Register OnPageChangeCallback to update dots on page change, in place of the last one
        dotsCallback?.let { vpImageSlider.unregisterOnPageChangeCallback(it) }
        dotsCallback = object : ViewPager2.OnPageChangeCallback() {
            // Resets every dot and then highlights the selected one. position is always within
            // dots, because the dots and the adapter come from the same list.
            override fun onPageSelected(position: Int) {
                dots.forEach { dot ->
                    dot.apply {
                        setImageDrawable(
                            ContextCompat.getDrawable(
                                this@ProductDetailsActivity,
                                R.drawable.dot_inactive
                            )
                        )
                    }
                }
                dots[position].apply {
                    setImageDrawable(
                        ContextCompat.getDrawable(
                            this@ProductDetailsActivity,
                            R.drawable.dot_active
                        )
                    )
                }
            }
        }
        vpImageSlider.registerOnPageChangeCallback(dotsCallback!!)
    }

    /**
     * Opens the order dialog. PROCESSED products choose a weight with kg and gram spinners. Other
     * products choose a count of the default variant's weight. Continue checks the choice, builds
     * a note and an AddToCartModel, and calls AddToCart, which closes the dialog only on success.
     */
    private fun showOrderOptionDialog() {

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The transparent background lets the card's own shape show instead of the default dialog
        // frame.
        dialog.window?.setBackgroundDrawableResource((android.R.color.transparent))
        val displayMetrics = DisplayMetrics()
        windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.add_to_cart_form)

        val rb1 = dialog.findViewById<RadioButton>(R.id.rb1)
        val rb2 = dialog.findViewById<RadioButton>(R.id.rb2)
        val tvWeight = dialog.findViewById<TextView>(R.id.tv_weight)
        val spKG = dialog.findViewById<Spinner>(R.id.sp_kg)
        val spGram = dialog.findViewById<Spinner>(R.id.sp_gram)
        val etNote = dialog.findViewById<EditText>(R.id.et_note)
        val tvCancel = dialog.findViewById<TextView>(R.id.tv_cancel)
        val tvContinue = dialog.findViewById<TextView>(R.id.tv_continue)
        val radioGroup = dialog.findViewById<RadioGroup>(R.id.rb_radioGroup)
        val linerLayoutGram = dialog.findViewById<LinearLayout>(R.id.ln_gram)
        val linerLayoutOption = dialog.findViewById<LinearLayout>(R.id.ln_options)
        val tvUnitText = dialog.findViewById<TextView>(R.id.tv_orderQtyText)
        val tvAdditionalUnitText = dialog.findViewById<TextView>(R.id.tv_primaryUnit)
        val additionalNote = etNote
        val root = dialog.findViewById<CardView>(R.id.card_root)

        rb1.visibility = View.GONE
        rb2.visibility = View.GONE
        tvWeight.visibility = View.GONE
        var customerPreferenceStatus = false
        try {
            // Cleaned-and-whole types offer two preference buttons, with rb1 preselected.
            // customerPreferenceStatus records that the choice was offered, so Continue only reads
            // the buttons in that case. Null flags throw at the !!, are caught, and the buttons
            // stay hidden.
            if (productDetails?.product_type?.is_cleaned!! && productDetails?.product_type?.is_whole!!) {
                rb1.visibility = View.VISIBLE
                rb2.visibility = View.VISIBLE
                rb1.isChecked = true
                customerPreferenceStatus = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if ((productDetails?.process_type).equals(
                "PROCESSED",
                ignoreCase = true
            )
        ) {
            setValueWithNullCheck(
                "Enter order quantity (Min: ",
                "gm)",
                productDetails?.minimum_weight.toString(),
                tvUnitText
            )
            ArrayAdapter.createFromResource(
                this@ProductDetailsActivity,
                R.array.weight_kg,
                R.layout.simple_spinner_dropdown_item_big
            ).also { adapter ->
                adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_big)
                spKG.adapter = adapter
            }
            ArrayAdapter.createFromResource(
                this@ProductDetailsActivity,
                R.array.weight_gram,
                R.layout.simple_spinner_dropdown_item_big
            ).also { adapter ->
                adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_big)
                spGram.adapter = adapter
            }
        } else {
            tvWeight.visibility = View.VISIBLE
            // Shows the main page's unit label, for example "500gm  x", ahead of the quantity
            // spinner.
            tvWeight.text =
                "${findViewById<TextView>(R.id.tv_unit).text}  x"
            linerLayoutGram.visibility = View.GONE
            tvAdditionalUnitText.text = "Unit"
            ArrayAdapter.createFromResource(
                this@ProductDetailsActivity,
                R.array.quantity,
                R.layout.simple_spinner_dropdown_item_big
            ).also { adapter ->
                adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_big)
                spKG.adapter = adapter
            }
        }
        // The card takes 80% of the screen width, so 1080 px gives 864.
        val cardWidth = (displayMetrics.widthPixels * 0.8).toInt()
        root.layoutParams = FrameLayout.LayoutParams(
            cardWidth,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )

        // Packet products hide the preference options and the weight label, whatever was set
        // above.
        if (PACKET_PRODUCT) {
            linerLayoutOption.visibility = View.GONE
            tvWeight.visibility = View.GONE
        }
        tvCancel.setOnClickListener {
            dialog.dismiss()
        }

        tvContinue.setOnClickListener {
            var orderWeight: String
            var quantity = 0
            if ((productDetails?.process_type).equals(
                    "PROCESSED",
                    ignoreCase = true
                )
            ) {
                // Spinner entries are parsed with toInt, so the weight_kg, weight_gram and
                // quantity arrays must hold integer strings. For example, "1" kg and "250" g make
                // 1250 g.
                orderWeight = resources.getStringArray(R.array.weight_kg)[spKG.selectedItemPosition]
                val grams = resources.getStringArray(R.array.weight_gram)[spGram.selectedItemPosition]
                quantity = 1
                val weight = ((orderWeight.toInt() * 1000) + (grams.toInt()))
                if (weight == 0) {
                    Toast.makeText(this@ProductDetailsActivity, "Enter weight.", Toast.LENGTH_LONG)
                        .show()
                    return@setOnClickListener
                } else if (productDetails?.minimum_weight != null) {
                    // The weight is compared in grams with minimum_weight. A null minimum skips
                    // the check.
                    if (weight < productDetails?.minimum_weight!!) {
                        Toast.makeText(
                            this@ProductDetailsActivity,
                            "Minimum order quantity is ${productDetails?.minimum_weight}" + "gm",
                            Toast.LENGTH_LONG
                        ).show()
                        return@setOnClickListener
                    }
                }
                // PROCESSED orders send the total grams as the weight, with a quantity of 1.
                orderWeight = weight.toString()
            } else {
                orderWeight = resources.getStringArray(R.array.quantity)[spKG.selectedItemPosition]
                quantity = orderWeight.toInt()
                // Other products send a count of items at the default variant's weight. setupView
                // guarantees a default variant for them, which is what lets [0] find one.
                orderWeight = productDetails?.product_variants!!.filter { it.is_default }[0]
                    .item_weight.toString()
            }
            var weightPreference = ""
            if (customerPreferenceStatus) {
                if (rb1.isChecked)
                    weightPreference = rb1.text.toString()
                else if (rb2.isChecked)
                    weightPreference = rb2.text.toString()
            }
            // Formats the weight for the note: 1250 becomes "1.25kg" and 500 becomes "500 gm".
            val inKg = orderWeight.toInt() >= 1000
            val orderQTY =
                if (inKg) (orderWeight.toInt() / 1000.0).toString() + "kg" else "$orderWeight gm"
            // With a preference and a typed note, the text is "● preference, note [1.25kg x 1]".
            // Either one alone drops its part. With neither, the note is "", so the quantity does
            // not appear in it at all.
            val additionalNoteValue =
                if (weightPreference.isNotEmpty() && additionalNote.text.toString().isNotEmpty()) {
                    "\u25CF $weightPreference, ${additionalNote.text} [$orderQTY x $quantity]"
                } else if (weightPreference.isNotEmpty() && additionalNote.text.toString()
                        .isEmpty()
                ) {
                    "\u25CF $weightPreference [$orderQTY x $quantity]"
                } else if (weightPreference.isEmpty() && additionalNote.text.toString()
                        .isNotEmpty()
                ) {
                    "\u25CF ${additionalNote.text} [$orderQTY x $quantity]"
                } else {
                    ""
                }
            var finalNote = additionalNoteValue
            // customerNoteText, when non-empty, comes first, with the generated note on the next
            // line.
            if (customerNoteText.isNotEmpty()) {
                finalNote = if (additionalNoteValue.isNotEmpty()) {
                    "${customerNoteText}\n$additionalNoteValue"
                } else
                    customerNoteText
            }

            val addToCartReqModel = AddToCartModel(
                AdditionalData(
                    finalNote,
                    getSavedPinCode(),
                    ""
                ),
                productDetails?.process_type!!,
                quantity,
                orderWeight.toInt(),
                selectedVariantID
            )
            // The dialog is passed along so that AddToCart closes it only after the server accepts
            // the item.
            AddToCart(dialog, addToCartReqModel)
        }
        dialog.show()
    }

    /**
     * Builds the variant carousel only when there is no adapter or the adapter is empty. A variant
     * tap calls setupView, which reaches this method again, but the existing adapter is kept and
     * only refreshed. onNewIntent clears the adapter so the next product gets a new one.
     */
    private fun setVariantView() {
        if (findViewById<RecyclerView>(R.id.rv_variants)?.adapter == null ||
            findViewById<RecyclerView>(R.id.rv_variants)?.adapter?.itemCount!! <= 0
        ) {
            findViewById<RecyclerView>(R.id.rv_variants).adapter = VariantListAdapter(
                this,
                PACKET_PRODUCT,
                productDetails?.product_variants,
                productDetails?.product_type?.thumb_image ?: "",

                object : VariantListAdapter.ItemClickListener {
                    // Moves the default flag to the tapped variant and resets the cart button
                    // text. setupView then reprices and reloads images for that variant.
                    override fun onVariantClick(pos: Int) {
                        productDetails?.product_variants!!.forEach {
                            it.is_default = false
                        }
                        productDetails?.product_variants!![pos].is_default = true
                        findViewById<TextView>(R.id.tv_addToCart).text = "Add to cart"
                        findViewById<RecyclerView>(R.id.rv_variants).adapter?.notifyDataSetChanged()
                        setupView()
                    }

                    override fun onMoreButtonClick() = Unit

                    override fun setCartView(status: Boolean) {
                        if (status)
                            findViewById<CardView>(R.id.ln_addToCart).visibility =
                                View.VISIBLE
                        else
                            findViewById<CardView>(R.id.ln_addToCart).visibility =
                                View.GONE
                    }
                },
            )
            // post waits until the new adapter has been laid out before scrolling to the default
            // variant; return@post stops at the first default found.
            findViewById<RecyclerView>(R.id.rv_variants).post {
                productDetails?.product_variants!!.forEachIndexed { index, productVariant ->
                    if (productVariant.is_default) {
                        findViewById<RecyclerView>(R.id.rv_variants).smoothScrollToPosition(index)
                        return@post
                    }
                }
            }
        }
    }

    /**
     * Hides the page behind the shimmer and fetches the product by id. On success it runs
     * setupView and getProducts. A "No product found" error closes the screen after OK, and other
     * errors go to showErrorDialog.
     */
    private fun getProductDetails(productID: Int) {
        findViewById<FrameLayout>(R.id.fm_product).visibility = View.GONE
        findViewById<ShimmerFrameLayout>(R.id.ll_simmer).visibility = View.VISIBLE
        val apiInterface = ApiClient.getApiInterface()
        // This local call shadows the productDetails field, which is why the response is stored
        // through this@ProductDetailsActivity.
        val productDetails = apiInterface?.getProductDetails("eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9", productID.toString())
        productDetails?.enqueue(object : Callback<Data?> {
            override fun onFailure(call: Call<Data?>, t: Throwable) {
                // On failure the shimmer stays visible and the page stays hidden.
                t.printStackTrace()
            }

            override fun onResponse(call: Call<Data?>, response: Response<Data?>) {
                if (response.isSuccessful && response.body() != null) {
                    this@ProductDetailsActivity.productDetails = response.body()
                    setupView()
                    getProducts()
                } else {
                    try {
                        val jObjError =
                            JSONObject(response.errorBody()?.string())
                        val message = jObjError.optString("message", "")
                        if (message.isNotEmpty()) {
                            if (message.contains("No product found", true)) {
                                val builder =
                                    AlertDialog.Builder(this@ProductDetailsActivity)
                                builder.setMessage("Apologies, but the product you are searching for is currently unavailable\n\nFeel free to let me know if you need any more adjustments or assistance!")

                                builder.setPositiveButton("OK") { dialog, _ ->
                                    dialog.dismiss()
                                    finish()
                                }
                                builder.create().apply {
                                    setCancelable(false)
                                    show()
                                }

                                return
                            }
                        }
                        // Any other error is passed to showErrorDialog, even when the message is
                        // empty.
                        showErrorDialog(message)
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }

    /**
     * Asks for the product vendor's next delivery slot and fills tv_deliveryText. Any parse or
     * null problem is caught and leaves the text as it was.
     */
    private fun getDeliveryDetails() {
        val apiInterface = ApiClient.getApiInterface()
        val deliveryDetails = apiInterface?.getDeliveryDetails(
            "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9",
            productDetails?.vendorId.toString()
        )
        deliveryDetails?.enqueue(object : Callback<DeliverySlotDetails> {
            override fun onFailure(call: Call<DeliverySlotDetails>, t: Throwable) {
                t.printStackTrace()
            }

            override fun onResponse(
                call: Call<DeliverySlotDetails>,
                response: Response<DeliverySlotDetails>
            ) {
                if (response.isSuccessful && response.body() != null) {
                    try {
                        // Dates are compared as yyyy-MM-dd strings in the device's time zone, so
                        // the first ten characters of delivery_date must use the same form.
                        val sdf = SimpleDateFormat("yyyy-MM-dd")
                        val todayDate = sdf.format(Date())
                        // One day later, in milliseconds
                        val tomorrow = sdf.format(
                            Date(
                                Date().time + 86400000
                            )
                        )
                        val orderDeliveryDate = response.body()!!.delivery_date?.substring(0, 10)
                        // A true deliver_morning picks the morning window. A null value throws at
                        // the !!, is caught, and leaves the text unchanged.
                        val deliveryTime =
                            if (response.body()!!.shift_details?.deliver_morning!!) {
                                "7:30 AM to 12:30 PM"
                            } else {
                                "4 PM to 8:30 PM"
                            }
                        findViewById<TextView>(R.id.tv_deliveryText).text =
                            "Get it by: " + if (orderDeliveryDate.equals(todayDate)) {
                                "Today, at $deliveryTime."
                            } else if (orderDeliveryDate.equals(tomorrow)) {
                                "Tomorrow, at $deliveryTime."
                            } else {
                                // Later dates show the full weekday name, the short month and the
                                // day number, followed by the time window.
                                SimpleDateFormat("EEEE, MMM d,").format(
                                    sdf.parse(orderDeliveryDate) as Date
                                ) + " between $deliveryTime."
                            }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    private fun getWeightText(defaultVariant: ProductVariant): String {
        // Weights over 1000 g are split into kg and grams, e.g. 1500 gives "1kg 500gm" and 2000
        // gives "2kg". Exactly 1000 gives "1kg", and smaller weights give grams, e.g. "750gm".
        return if (defaultVariant.item_weight > 1000) ((defaultVariant.item_weight / 1000).toString() + "kg" + if (defaultVariant.item_weight % 1000 > 0) " " + defaultVariant.item_weight % 1000 + "gm" else "") else if (defaultVariant.item_weight == 1000) "1kg" else defaultVariant.item_weight.toString() + "gm"
    }

    /**
     * Fetches the reviews for the product's type, hides low ratings written by other customers,
     * moves the logged-in customer's own review to the front, and shows at most five until "more"
     * is tapped.
     */
    fun getRatingReviewDetails() {
        findViewById<TextView>(R.id.tv_review)?.visibility = GONE
        val apiInterface = ApiClient.getApiInterface()
        // The request uses productTypeId, not the product id, and throws when it is null.
        val apiRatingReview = apiInterface?.getRatingReview(
            "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9",
            getCustomerDetails()?.token,
            "client",
            productDetails?.productTypeId!!
        )
        apiRatingReview?.enqueue(object : Callback<RatingReviewDetailsModel?> {
            override fun onFailure(call: Call<RatingReviewDetailsModel?>, t: Throwable) {
                t.printStackTrace()
            }

            override fun onResponse(
                call: Call<RatingReviewDetailsModel?>,
                response: Response<RatingReviewDetailsModel?>
            ) {
                if (response.isSuccessful && response.body() != null) {
                    if (response.body()?.reviews != null && (response.body()?.reviews?.size
                            ?: 0) > 0
                    ) {
                        findViewById<TextView>(R.id.tv_review)?.visibility = View.VISIBLE
                        // The count is taken before filtering, so it can be larger than the number
                        // of reviews shown.
                        findViewById<TextView>(R.id.tv_review)?.text =
                            "(" + response.body()?.reviews?.size + " Reviews)"
                        // Low ratings are only shown to the customer who wrote them ("text~customerId")
                        var allReviews = response.body()
                            ?.reviews?.filter {
                                // A rating of 1 or less stays only when the text after "~" equals
                                // the current customer's id. Higher ratings always stay.
                                if (it.rating <= 1) {
                                    if (it.review?.split("~")?.getOrNull(1) == getCustomerDetails()?.id.toString())
                                        return@filter true
                                } else {
                                    return@filter true
                                }
                                return@filter false
                            } as ArrayList
                        // Only a logged-in customer has a review moved up.
                        if (getCustomerDetails() != null && getCustomerDetails()?.token != null) {
                            allReviews.filter {
                                if (it.review?.contains("~") == true) {
                                    // The contains("~") check ensures index 1 exists after the
                                    // split.
                                    if (it.review!!.split("~")[1] == getCustomerDetails()?.id.toString())
                                        return@filter true
                                }
                                return@filter false
                            }.apply {
                                if (this.isNotEmpty()) {
                                    // remove followed by add(0) moves the first of the customer's
                                    // reviews to the top. Any other reviews of theirs keep their
                                    // places.
                                    allReviews.remove(get(0))
                                    allReviews.add(0, get(0))
                                }
                            }
                        }
                        // Up to five reviews are shown. With eight, the first five are shown and
                        // the "more" tap shows all eight.
                        if (allReviews.size <= 5) {
                            mReviewListAdapter?.addItems(allReviews)
                            findViewById<TextView>(R.id.tv_moreReviews)?.visibility = View.GONE
                        } else {
                            val firstFiveReviews = ArrayList<Review>()
                            for (i in 0..4) {
                                firstFiveReviews.add(allReviews[i])
                            }
                            mReviewListAdapter?.addItems(firstFiveReviews)
                            findViewById<TextView>(R.id.tv_moreReviews)?.visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_moreReviews).setOnClickListener {
                                mReviewListAdapter?.addItems(allReviews)
                                findViewById<TextView>(R.id.tv_moreReviews)?.visibility = View.GONE
                            }
                        }

                    }
                }
            }
        })
    }

    /**
     * Posts the cart request behind a progress dialog. A 201 with a body counts as success: it
     * closes the order dialog, stores the cart in baseCartDetails, switches the button to "Go to
     * cart" and refreshes the cart count. A 401 opens the OTP login and leaves the order dialog
     * open so Continue can be tapped again.
     */
    fun AddToCart(dialog: Dialog, requestObject: AddToCartModel) {
        showProgressDialog()
        val apiInterface = ApiClient.getApiInterface()
        val setCartProduct = apiInterface?.addToCart(
            "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9",
            getCustomerDetails()?.token,
            getAppVersionCode(),
            requestObject
        )
        setCartProduct?.enqueue(object : Callback<CartResponseModel?> {
            override fun onFailure(call: Call<CartResponseModel?>, t: Throwable) {
                // The progress dialog is dismissed on both paths, so it never stays up after a
                // reply or a failure.
                dismissProgressDialog()
                t.printStackTrace()
            }

            override fun onResponse(
                call: Call<CartResponseModel?>,
                response: Response<CartResponseModel?>
            ) {
                dismissProgressDialog()
                if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    OTPLoginDialog(
                        this@ProductDetailsActivity,
                        object : OTPLoginDialog.LoginSuccess {
                            override fun onLoginComplete() = Unit

                        }).show()
                } else if (response.code() == HttpURLConnection.HTTP_CREATED && response.body() != null) {
                    baseCartDetails = response.body()
                    if (dialog.isShowing)
                        dialog.dismiss()
                    showToast("Product added to cart")
                    // This text makes the next add-to-cart tap open the cart instead of the order
                    // dialog.
                    findViewById<TextView>(R.id.tv_addToCart).text = "Go to cart"
                    getCartItems(findViewById<TextView>(R.id.tv_cartCount))
                } else {
                    try {
                        val jObjError =
                            JSONObject(response.errorBody()?.string())
                        // A missing or non-JSON error body throws on the line above and is only
                        // logged, with no dialog shown.
                        val message = jObjError.optString("message", "") ?: ""
                        showErrorDialog(message)
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }
}
