/*
 * Robolectric tests for two screens: the coupon banners the dashboard shows for the saved pin, and
 * a customer's own review on the product details page. The first opens the dashboard with a pin
 * whose coupons the server knows and checks that a banner leads to the full product list and
 * closes the dialog. The second builds a completed order through the API, posts a review against
 * its single item, then edits that review through AddRatingAndReviewFragment and waits for the
 * review list to reload with the new text and rating.
 */
package co.calnoria

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.calnoria.activities.DashboardActivity
import co.calnoria.activities.ProductDetailsActivity
import co.calnoria.activities.ProductListActivity
import co.calnoria.utils.AddRatingAndReviewFragment
import co.calnoria.utils.CouponListDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class CouponsAndReviewsTest : ShopTest() {
    @Test
    fun dashboardCouponIconShowsThePinsCouponsAndOneOpensAllProducts() {
        prefs.putString("saved_pin_code_key", "600002")
        val dash = launch(DashboardActivity::class.java)
        // The coupon dialog also opens by itself at launch; it is dismissed so the one checked
        // below is the one opened from the floating button.
        waitFor { ShadowDialog.getLatestDialog() is CouponListDialog } // shown at start
        ShadowDialog.getLatestDialog().dismiss()
        dash.findViewById<View>(R.id.fab_coupons).performClick()
        // Polls until the latest dialog is a CouponListDialog that is showing, and returns it.
        val dialog = waitForValue { (ShadowDialog.getLatestDialog() as? CouponListDialog)?.takeIf { it.isShowing } }
        val rv = dialog.findViewById<RecyclerView>(R.id.rv_couponBanners)
        assertEquals(1, rv.adapter!!.itemCount) // 600002: WELCOME50 only
        val banner = rv.row(0)
        // The banner's description fills in after binding, so the test waits for the code text
        // before tapping.
        waitFor { banner.findViewById<TextView>(R.id.tv_desc).text.startsWith("USE CODE WELCOME50") }
        // Tapping a banner must start ProductListActivity titled "All Products" and close the
        // dialog.
        banner.findViewById<View>(R.id.fm_main).performClick()
        val started = nextStarted(dash)!!
        assertEquals(ProductListActivity::class.java.name, started.component!!.className)
        assertEquals("All Products", started.getStringExtra("page_title"))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun ownReviewOnProductDetailsIsEditedPrefilledAndReloaded() {
        login()
        addToCart(1003) // Silver Pomfret, product 102
        placeOrder(addAddress())
        val order = api.getOrders("t", authToken, 0, 1).execute().body()!!.data!!.single()
        // The order is moved to COMPLETED on the server before the review call, which is posted
        // against the id of the order's single item.
        server.setOrderState(order.id!!, "COMPLETED")
        api.addRatingReview("t", authToken, order.order_items!!.single().id.toString(), hashMapOf("rating" to 3, "review" to "Good")).execute()

        val details = launch(ProductDetailsActivity::class.java, Intent().putExtra("product_id", 102))
        val reviews = details.findViewById<RecyclerView>(R.id.rv_reviews)
        // The customer's own review is expected in row 0; the row is looked up again on each call
        // because the list is rebound after the edit.
        fun own() = reviews.row(0)
        waitFor { reviews.adapter!!.itemCount > 0 }
        assertEquals("Good", own().findViewById<TextView>(R.id.tv_customerReview).text.toString())
        // Editing opens AddRatingAndReviewFragment, whose view is awaited and checked to be
        // prefilled with the saved rating and text.
        own().findViewById<View>(R.id.im_edit).performClick()
        val form = waitForValue { details.supportFragmentManager.fragments.filterIsInstance<AddRatingAndReviewFragment>().firstOrNull()?.view }
        assertEquals(3f, form.findViewById<RatingBar>(R.id.rb_reviewRating).rating)
        assertEquals("Good", form.findViewById<EditText>(R.id.et_reviewText).text.toString())
        form.findViewById<RatingBar>(R.id.rb_reviewRating).rating = 5f
        form.findViewById<EditText>(R.id.et_reviewText).setText("Even better the second time")
        form.findViewById<View>(R.id.bt_submitReview).performClick()
        // After submitting, the list must reload with the new text and a rating shown as "5.0",
        // and the form fragment must be gone.
        waitFor { own().findViewById<TextView>(R.id.tv_customerReview).text.toString() == "Even better the second time" }
        assertEquals("5.0", own().findViewById<TextView>(R.id.tv_rating).text.toString())
        assertTrue(details.supportFragmentManager.fragments.none { it is AddRatingAndReviewFragment })
    }
}
