/*
 * Handles view-intent links by reading the "ref" query parameter as a product ID and forwarding it
 * to AcceptPostalCodeActivity, then finishes this task's activities. Any other launch forwards
 * without the value.
 */
package co.calnoria.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle

class BrowsableActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = Intent(this, AcceptPostalCodeActivity::class.java)
        if (getIntent().action == Intent.ACTION_VIEW) {
            val data: Uri? = getIntent().data // This is how you obtain the URI
            if (data != null) {
                val ref: String? = data.getQueryParameter("ref") // Getting query parameter from URL
                // A missing or non-numeric ref puts a null extra under "product_id".
                intent.putExtra("product_id", ref?.toIntOrNull())
            }
        }
        startActivity(intent)
        finishAffinity()
    }
}
