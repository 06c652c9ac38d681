/*
 * Tests live search on SearchActivity. Typing in et_search starts a search only after a pause, and
 * only once the text has at least three characters. settle moves the main looper's clock forward
 * so delayed work runs. It then sleeps in real time so a request already sent can return, and
 * idles the looper again to deliver the reply. Results open the product details, and View all
 * opens the full list for the typed keyword.
 */
package co.calnoria

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.calnoria.activities.ProductDetailsActivity
import co.calnoria.activities.ProductListActivity
import co.calnoria.activities.SearchActivity
import co.calnoria.model.Data
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class SearchTest : ShopTest() {
    private fun search(): SearchActivity {
        prefs.putString("saved_pin_code_key", "600001")
        return launch(SearchActivity::class.java)
    }

    /** Moves the main looper's clock on by [ms], then lets any request already sent come back. */
    private fun settle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // The looper clock does not move network replies, so real time is needed for them to
        // arrive.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun typedKeywordListsResultsThatOpenDetailsAndViewAll() {
        val a = search()
        val rv = a.findViewById<RecyclerView>(R.id.rv_products)
        a.findViewById<EditText>(R.id.et_search).setText("sea")
        settle(400)
        // Changing the text within the delay restarts the wait, so the search is sent for "seer",
        // not "sea".
        a.findViewById<EditText>(R.id.et_search).setText("seer")
        settle(400)
        assertEquals(0, rv.adapter!!.itemCount)
        // Right after the request is sent, the list is still empty and progress is showing until
        // the reply is bound.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.progress).visibility)
        waitFor { rv.adapter!!.itemCount == 1 }
        val item = rv.row(0)
        assertEquals("Seer Fish", item.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("King of fish, firm white meat.", item.findViewById<TextView>(R.id.tv_desc).text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.progress).visibility)

        item.performClick()
        val details = nextStarted(a)!!
        assertEquals(ProductDetailsActivity::class.java.name, details.component!!.className)
        // The tapped result passes the whole product as serialized Data.
        assertEquals(101, (details.getSerializableExtra("data") as Data).id)

        a.findViewById<View>(R.id.tv_viewAll).performClick()
        val all = nextStarted(a)!!
        assertEquals(ProductListActivity::class.java.name, all.component!!.className)
        // View all hands the typed keyword to the full product list.
        assertEquals("seer", all.getStringExtra("search_keyword"))
    }

    @Test
    fun underThreeCharactersNothingIsSearched() {
        val a = search()
        // Two characters are below the minimum. Even after 1.5 s, no search runs and no progress
        // shows.
        a.findViewById<EditText>(R.id.et_search).setText("se")
        settle(1500)
        assertEquals(0, a.findViewById<RecyclerView>(R.id.rv_products).adapter!!.itemCount)
        assertEquals(View.GONE, a.findViewById<View>(R.id.progress).visibility)
        a.findViewById<EditText>(R.id.et_search).setText("sea")
        // Three characters are enough, and "sea" matches two products.
        waitFor { a.findViewById<RecyclerView>(R.id.rv_products).adapter!!.itemCount == 2 }
    }
}
