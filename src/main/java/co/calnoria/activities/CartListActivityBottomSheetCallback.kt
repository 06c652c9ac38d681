/*
 * Hides the address bottom sheet once it collapses. setupBottomSheet makes it visible again before
 * every expand, so the two steps go together.
 */
package co.calnoria.activities

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

class CartListActivityBottomSheetCallback : BottomSheetBehavior.BottomSheetCallback() {
    override fun onStateChanged(bottomSheet: View, newState: Int) {
        if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheet.visibility = View.GONE
        }
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) {

    }
}
