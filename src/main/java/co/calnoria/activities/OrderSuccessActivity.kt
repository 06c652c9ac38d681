/*
 * Confirms a placed order by logging an "ORDER-PLACED" event with the Facebook app events logger.
 * Its my-orders link opens MyOrderListActivity and finishes this screen so back doesn't return
 * here.
 */
package co.calnoria.activities

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import co.calnoria.R

import com.facebook.appevents.AppEventsLogger

class OrderSuccessActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_success)

        findViewById<TextView>(R.id.tv_myOrders).setOnClickListener {
            startActivity(Intent(this@OrderSuccessActivity, MyOrderListActivity::class.java))
            finish()
        }

        AppEventsLogger.newLogger(this).logEvent("ORDER-PLACED")
    }
}
