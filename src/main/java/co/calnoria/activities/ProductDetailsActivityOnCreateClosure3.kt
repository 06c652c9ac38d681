package co.calnoria.activities

import co.calnoria.adapters.ReviewListAdapter

class ProductDetailsActivityOnCreateClosure3 : ReviewListAdapter.ActionClickListener  {
    override fun onEditClick(pos: Int) {
    }
}
