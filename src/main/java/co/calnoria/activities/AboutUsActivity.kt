/*
 * Shows an About Us web page in a WebView inside the shared page layout. It hides that layout's
 * search and cart controls, sets the title, and closes the screen when the back button is pressed.
 */
package co.calnoria.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import co.calnoria.R

class AboutUsActivity : BaseActivity() {
    var displayMetrics = DisplayMetrics()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the layout extend under the status bar while keeping its insets stable when the
        // system bars change.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        // The privacy policy layout is reused here, and only its title text and the loaded address
        // make this screen differ.
        setContentView(R.layout.activity_privacy_policy)

        // Hide unnecessary views
        findViewById<ImageButton>(R.id.im_search).visibility = View.GONE
        findViewById<FrameLayout>(R.id.fm_cart).visibility = View.GONE

        findViewById<TextView>(R.id.text_page_title).text = "About Us"
        findViewById<ImageButton>(R.id.image_back_button).setOnClickListener {
            finish()
        }

        // Load web page
        findViewById<WebView>(R.id.webView).clearCache(true)
        findViewById<WebView>(R.id.webView).clearHistory()
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.javaScriptCanOpenWindowsAutomatically = true
        findViewById<WebView>(R.id.webView).loadUrl("https://www.harbor-market.example/about-us_app")
    }
}
