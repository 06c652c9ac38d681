package co.calnoria.utils

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import co.calnoria.R
import co.calnoria.activities.BaseActivity
import co.calnoria.adapters.CouponDashboardBannerListAdapter

/**
 * Lists the coupons of the saved pin code (BaseActivity.COUPONS) as banners. Tapping a banner opens
 * all products and closes this dialog (CouponDashboardBannerListAdapter).
 */
class CouponListDialog(activity: Activity) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_coupon_list)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        findViewById<ImageView>(R.id.im_closeCoupons).setOnClickListener { dismiss() }
        findViewById<RecyclerView>(R.id.rv_couponBanners).adapter =
            CouponDashboardBannerListAdapter(context, this, BaseActivity.COUPONS)
    }
}
