/*
 * Declares the shop's REST endpoints for Retrofit, which builds an implementation at runtime from
 * these annotations. Calling a method only creates a Call, and nothing is sent until the caller
 * runs execute or enqueue on it. Every endpoint sends the Client-Token header, and the customer
 * endpoints also send the nullable X-Auth-Token, which Retrofit leaves out of the request when it
 * is null. A Call object can run only once, so a retry needs clone. Every path starts with a
 * slash, so Retrofit resolves it from the host root and drops any path segments of the base URL.
 */
package co.calnoria.retrofitapi

import co.calnoria.model.AddNewAddressModel
import co.calnoria.model.AddToCartModel
import co.calnoria.model.AddressDetailsModel
import co.calnoria.model.CartResponseModel
import co.calnoria.model.CouponListModel
import co.calnoria.model.CustomerAccountDetailsModel
import co.calnoria.model.CustomerDetailsModel
import co.calnoria.model.DashBoardDetails
import co.calnoria.model.Data
import co.calnoria.model.DataX
import co.calnoria.model.DeliverySlotDetails
import co.calnoria.model.FishCategoriesModel
import co.calnoria.model.FishListModel
import co.calnoria.model.OrderListModel
import co.calnoria.model.PaymentMethodsModel
import co.calnoria.model.PaymentStatusDetails
import co.calnoria.model.PlaceOrderResponseModel
import co.calnoria.model.ProductListObject
import co.calnoria.model.ProductServiceableResponse
import co.calnoria.model.RatingReviewDetailsModel
import co.calnoria.model.RatingReviewResponseModel
import co.calnoria.model.SearchProductReqModel
import co.calnoria.model.TimeSlotResponseModel
import co.calnoria.model.ZipCodeResponse

import com.google.gson.JsonObject

import java.util.ArrayList
import java.util.HashMap

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * This is an API interface to call the api and get response
 */

interface ApiInterface {

    /**
     * Both static headers go out even on this GET, which has no body. The reply must be a
     * top-level JSON array, because the declared result is an ArrayList.
     */
    @GET("/api/client/banners")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun getDashboardData(
        @Header("Client-Token") api_key: String
    ): Call<ArrayList<DashBoardDetails>>

    /**
     * Same shape as the banner call: only the client token is sent, and a JSON array is read into
     * the list.
     */
    @GET("/api/client/categories")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun getFishMainCategories(
        @Header("Client-Token") api_key: String
    ): Call<ArrayList<FishCategoriesModel>>

    /**
     * Takes no filter at all, so each call asks for the whole fish-type list.
     */
    @GET("/api/client/fish-types")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun getFishNames(
        @Header("Client-Token") api_key: String
    ): Call<ArrayList<FishListModel>>

    /**
     * The search filters travel in the POST body, serialized from the request model by the
     * converter the Retrofit instance is built with, rather than as query parameters.
     */
    @POST("/api/client/products/search")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun getProducts(
        @Header("Client-Token") api_key: String,
        @Body requestObject: SearchProductReqModel
    ): Call<ProductListObject>


    /**
     * The body is an untyped map, so the caller sets the key names the server expects. The reply
     * stays a raw JsonObject for the caller to read.
     */
    @POST("/api/client/send-otp")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun sendOTP(
        @Header("Client-Token") api_key: String,
        @Body requestParam: HashMap<String, Any>
    ): Call<JsonObject>

    /**
     * customer_id is sent as the X-Auth-Token value. When it or appVersionCode is null, that
     * header is left off, so the same call works whether or not an id is stored.
     */
    @POST("/api/client/validate-user")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun validateUser(
        @Header("Client-Token") api_key: String,
        @Header("X-Auth-Token") customer_id: String?,
        @Header("App-Version") appVersionCode: Int?,
        @Body requestParam: HashMap<String, Any>
    ): Call<JsonObject>

    /**
     * device_token is non-null, so this header is always sent, unlike the nullable auth headers
     * elsewhere.
     */
    @POST("/api/client/verify-otp")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun verifyOTP(
        @Header("Client-Token") api_key: String,
        @Header("device_token") device_token: String,
        @Body requestParam: HashMap<String, Any>
    ): Call<CustomerDetailsModel>

    /**
     * product_id is URL-encoded before it replaces the placeholder, so a slash inside the id
     * cannot add a path segment.
     */
    @GET("/api/client/products/{product_id}")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun getProductDetails(
        @Header("Client-Token") api_key: String,
        @Path("product_id") product_id: String
    ): Call<Data>

    /**
     * The zipcode query is a non-null Int, so it is always present and written with toString; for
     * example, 12345 yields "?zipcode=12345".
     */
    @GET("/api/client/coupons")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun getCustomerCoupons(
        @Header("Client-Token") api_key: String,
        @Header("X-Auth-Token") auth_token: String?,
        @Query("zipcode") pin_code: Int
    ): Call<CouponListModel>

    /**
     * The Int pin code fills the last path segment, so 12345 yields
     * /api/client/misc/zipcode-info/12345.
     */
    @GET("/api/client/misc/zipcode-info/{zipCode}")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun getPinCodeDetails(
        @Header("Client-Token") api_key: String,
        @Path("zipCode") pin_code: Int
    ): Call<ZipCodeResponse>

    /**
     * Unlike the coupon call, the zipcode here is a String and is passed on as given.
     */
    @GET("/api/customer/carts")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun getCartDetails(
        @Header("Client-Token") api_key: String,
        @Header("X-Auth-Token") auth_token: String?,
        @Query("zipcode") pin_code: String
    ): Call<CartResponseModel>

    /**
     * App-Version is omitted when the version is null, as in validateUser and placeOrder.
     */
    @POST("/api/customer/carts")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun addToCart(
        @Header("Client-Token") api_key: String,
        @Header("X-Auth-Token") auth_token: String?,
        @Header("App-Version") version_code: Int?,
        @Body requestObject: AddToCartModel
    ): Call<CartResponseModel>

    /**
     * The DELETE answers with the cart model rather than an empty body, so the caller receives
     * cart data in the same reply.
     */
    @DELETE("/api/customer/carts/{cart_id}")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun deleteCartItem(
        @Header("Client-Token") api_key: String,
        @Header("X-Auth-Token") auth_token: String?,
        @Path("cart_id") cart_id: Int
    ): Call<CartResponseModel>

    /**
     * Needs the auth token, but takes no cart or order id; the request carries only the two
     * headers.
     */
    @GET("/api/customer/carts/payment-methods")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun getPaymentMethods(
        @Header("Client-Token") api_key: String,
        @Header("X-Auth-Token") auth_token: String?
    ): Call<ArrayList<PaymentMethodsModel>>

    /**
     * Like the payment-method call, only the two headers identify the request.
     */
    @GET("/api/customer/carts/time-slot")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun getDeliveryTimeSlots(
        @Header("Client-Token") api_key: String,
        @Header("X-Auth-Token") auth_token: String?
    ): Call<TimeSlotResponseModel>

    /**
     * Needs only the client token. The vendor id is the sole selector and goes into the path.
     */
    @GET("/api/client/misc/operational-slot/{vendor_id}")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun getDeliveryDetails(
        @Header("Client-Token") api_key: String,
        @Path("vendor_id") vendor_id: String
    ): Call<DeliverySlotDetails>

    /**
     * Here the pin code is a path segment, not a query parameter as in the cart and coupon calls.
     */
    @GET("/api/customer/carts/check-product-servicable/{pin_code}")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun checkProductServiceable(
        @Header("Client-Token") api_key: String,
        @Header("X-Auth-Token") auth_token: String?,
        @Path("pin_code") pin_code: String
    ): Call<ProductServiceableResponse>

    /**
     * The coupon data goes in an untyped map body, and the outcome comes back as a raw JsonObject.
     */
    @POST("/api/customer/coupon")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun applyCoupon(
        @Header("Client-Token") api_key: String,
        @Header("X-Auth-Token") auth_token: String?,
        @Body requestParam: HashMap<String, Any>
    ): Call<JsonObject>

    /**
     * Takes no coupon id; the DELETE carries only the two headers.
     */
    @DELETE("/api/customer/coupon")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun removeCoupon(
        @Header("Client-Token") api_key: String,
        @Header("X-Auth-Token") auth_token: String?
    ): Call<JsonObject>

    /**
     * Reads with GET; the PUT below shares this path and result type.
     */
    @GET("/api/customer/myaccount")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun getCustomerDetails(
        @Header("Client-Token") api_key: String,
        @Header("X-Auth-Token") auth_token: String?
    ): Call<CustomerAccountDetailsModel>

    /**
     * The body map is String to String, so every field value must already be a string.
     */
    @PUT("/api/customer/myaccount")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun updateCustomerDetails(
        @Header("Client-Token") api_key: String,
        @Header("X-Auth-Token") auth_token: String?,
        @Body requestParam: HashMap<String, String>
    ): Call<CustomerAccountDetailsModel>

    /**
     * The address id is a String path segment, and the reply is kept as a raw JsonObject.
     */
    @DELETE("/api/customer/address/{address_id}")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun deleteAddress(
        @Header("Client-Token") api_key: String,
        @Header("X-Auth-Token") auth_token: String?,
        @Path("address_id") address_id: String
    ): Call<JsonObject>

    @GET("/api/customer/address")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun getAddressList(
        @Header("Client-Token") api_key: String,
        @Header("X-Auth-Token") auth_token: String?
    ): Call<ArrayList<AddressDetailsModel>>

    /**
     * Creation and update share the same request model and both return the stored address.
     */
    @POST("/api/customer/address")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun addNewAddress(
        @Header("Client-Token") api_key: String,
        @Header("X-Auth-Token") auth_token: String?,
        @Body requestObject: AddNewAddressModel
    ): Call<AddressDetailsModel>

    /**
     * Same body as addNewAddress, plus the id in the path to pick which address is replaced.
     */
    @PUT("/api/customer/address/{address_id}")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun updateAddress(
        @Header("Client-Token") api_key: String,
        @Header("X-Auth-Token") auth_token: String?,
        @Path("address_id") address_id: String,
        @Body requestObject: AddNewAddressModel
    ): Call<AddressDetailsModel>

    /**
     * The body map has Any keys and values, so nested objects in it are serialized by the
     * converter as they stand.
     */
    @POST("/api/customer/orders")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun placeOrder(
        @Header("Client-Token") api_key: String,
        @Header("X-Auth-Token") auth_token: String?,
        @Header("App-Version") version_code: Int?,
        @Body requestParam: HashMap<Any, Any>
    ): Call<PlaceOrderResponseModel>

    /**
     * Both paging values are required Ints and are added in parameter order; page 2 with size 10
     * yields "?page=2&size=10".
     */
    @GET("/api/customer/orders")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun getOrders(
        @Header("Client-Token") api_key: String,
        @Header("X-Auth-Token") auth_token: String?,
        @Query("page") page: Int,
        @Query("size") size: Int
    ): Call<OrderListModel>

    /**
     * app_user fills the segment right after /api, so "customer" yields
     * /api/customer/rating-reviews. product_type_id is always sent.
     */
    @GET("/api/{app_user}/rating-reviews")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun getRatingReview(
        @Header("Client-Token") api_key: String,
        @Header("X-Auth-Token") auth_token: String?,
        @Path("app_user") app_user: String,
        @Query("product_type_id") product_type_id: Int
    ): Call<RatingReviewDetailsModel>

    /**
     * The order id in the path picks the order, and the rating fields go in the map body.
     */
    @POST("/api/customer/orders/rating_review/{order_id}")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun addRatingReview(
        @Header("Client-Token") api_key: String,
        @Header("X-Auth-Token") auth_token: String?,
        @Path("order_id") order_id: String,
        @Body requestParam: HashMap<String, Any>
    ): Call<RatingReviewResponseModel>

    /**
     * A PUT with no body, so the order id and the headers are its only inputs.
     */
    @PUT("/api/customer/orders/cancel/{order_id}")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun cancelOrder(
        @Header("Client-Token") api_key: String,
        @Header("X-Auth-Token") auth_token: String?,
        @Path("order_id") order_id: String
    ): Call<DataX>

    /**
     * The capital S in the path is sent exactly as written. The status fields go in a
     * String-to-String map.
     */
    @PUT("/api/customer/payment/Status")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun checkPaymentStatus(
        @Header("Client-Token") api_key: String,
        @Header("X-Auth-Token") auth_token: String?,
        @Body requestParam: HashMap<String, String>
    ): Call<PaymentStatusDetails>

    /**
     * A PUT with no body that returns the same response model as placeOrder.
     */
    @PUT("/api/customer/orders/prepaid/{order_id}")
    @Headers("Accept: application/json", "Content-Type: application/json")
    fun convertOrderToPrepaid(
        @Header("Client-Token") api_key: String,
        @Header("X-Auth-Token") auth_token: String?,
        @Path("order_id") order_id: String
    ): Call<PlaceOrderResponseModel>

}
