/*
 * Shows the help and support screen edge to edge, with the search and cart controls hidden, a
 * fixed title, and a back button that closes it.
 */
package co.calnoria.activities

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Display
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import co.calnoria.R

class HelpSupportActivity : BaseActivity() {
    var displayMetrics = DisplayMetrics()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the layout draw behind the status bar while keeping the insets stable.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        if (this.windowManager != null) {
            val display: Display? =
                this.windowManager.defaultDisplay
            display?.getMetrics(displayMetrics)
        }
        setContentView(R.layout.activity_help_support)
        // These lookups must come after setContentView, because before it the views do not exist
        // and findViewById returns null.
        findViewById<ImageButton>(R.id.im_search).visibility = View.GONE
        findViewById<FrameLayout>(R.id.fm_cart).visibility = View.GONE
        findViewById<TextView>(R.id.text_page_title).setText("Help & Support")
        findViewById<ImageButton>(R.id.image_back_button).setOnClickListener {
            finish()
        }
    }
}
