/*
 * Answers a coupon's Apply tap on product details with a dialog. The dialog says the coupon can be
 * applied later, on the cart page during checkout.
 */
package co.calnoria.activities

import co.calnoria.adapters.CouponListAdapter

class ProductDetailsActivityCouponClickListener(private val activity: ProductDetailsActivity) : CouponListAdapter.ActionClickListener {
    override fun onApplyCouponClick(selectedCoupon: String) {
        activity.showErrorDialog(
            "Awesome, this coupon is ready to use! Just keep adding items to your cart, and you’ll be able to apply the coupon on the cart page during checkout."
        )
    }
}
