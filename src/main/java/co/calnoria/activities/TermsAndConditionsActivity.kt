/*
 * Shows a terms and conditions web page inside the screen. It reuses the shared toolbar layout
 * with its search and cart buttons hidden and a fixed title. The web view's cache and history are
 * cleared before the page loads.
 */
package co.calnoria.activities

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import co.calnoria.R

class TermsAndConditionsActivity : BaseActivity() {

    var displayMetrics: DisplayMetrics = DisplayMetrics()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets the layout extend behind the status bar while keeping insets stable; it is set
        // before `setContentView` inflates the layout.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        setContentView(R.layout.activity_terms_and_conditions)
        findViewById<ImageButton>(R.id.im_search).visibility = View.GONE
        findViewById<FrameLayout>(R.id.fm_cart).visibility = View.GONE
        findViewById<TextView>(R.id.text_page_title).text = "Terms and Conditions"
        findViewById<ImageButton>(R.id.image_back_button).setOnClickListener{
            finish()
        }
        findViewById<WebView>(R.id.webView).clearCache(true)
        findViewById<WebView>(R.id.webView).clearHistory()
        // JavaScript is enabled and allowed to open windows so that scripts on the loaded page can
        // run.
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.setJavaScriptCanOpenWindowsAutomatically(true);
        findViewById<WebView>(R.id.webView).loadUrl("https://www.seafood-store.example/terms-conditions_app")
    }
}
