/*
 * Handles a tap on a recommended product by turning the product details screen into that product.
 * Products are matched by name, so a product with the current product's name only scrolls the page
 * back to the top over 1000 ms. Any other product becomes productDetails, the variants list is
 * emptied, the view is rebuilt and products are reloaded. A scroll to the top is then posted 600
 * ms later on the main thread.
 */
package co.calnoria.activities

import android.os.Handler
import android.os.Looper

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import co.calnoria.R
import co.calnoria.adapters.ProductListAdapter
import co.calnoria.model.Data

class ProductDetailsActivityRecommendedProductClick(
    private val productList: ArrayList<Data>,
    private val activity: ProductDetailsActivity
) : ProductListAdapter.OnItemClick {
    override fun onItemClicked(pos: Int) {
        if (productList[pos].name == activity.productDetails?.name) {
            activity.findViewById<NestedScrollView>(R.id.nestedScrollView).smoothScrollTo(0, 0, 1000)
            return
        }
        activity.productDetails = productList[pos]
        activity.findViewById<RecyclerView>(R.id.rv_variants).adapter = null
        activity.setupView()
        activity.getProducts()
        Handler(Looper.getMainLooper()).postDelayed(
            Runnable { activity.findViewById<NestedScrollView>(R.id.nestedScrollView).smoothScrollTo(0, 0, 1000) },
            600
        )
    }
}
