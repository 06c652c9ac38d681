/*
 * Review list listener whose edit tap has no effect on this screen.
 */
package co.calnoria.activities

import co.calnoria.adapters.ReviewListAdapter

class ProductDetailsActivityReviewClickListener : ReviewListAdapter.ActionClickListener  {
    override fun onEditClick(pos: Int) {
    }
}
