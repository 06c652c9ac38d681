/*
 * Keeps the banner's dot indicators and its auto-slide timer in step with the selected ViewPager2
 * page. Each selection redraws the dots and restarts the delay before activity.sliderRunnable runs
 * again.
 */
package co.calnoria.activities

import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2

import co.calnoria.R

class DashboardActivityBannerPageChangeCallback(private val dots: Array<ImageView?>, activity: DashboardActivity) :
    ViewPager2.OnPageChangeCallback() {
    private val activity: DashboardActivity

    init {
        this.activity = activity
    }

    override fun onPageSelected(position: Int) {
            super.onPageSelected(position)

        try {
            // Every dot is reset to inactive first, so only the selected one ends up active. Null
            // entries are skipped.
            for (i in dots.indices) {
                dots[i]?.setImageDrawable(
                    ContextCompat.getDrawable(
                        activity,
                        R.drawable.dot_inactive
                    )
                )
            }
            dots[position]?.setImageDrawable(
                ContextCompat.getDrawable(
                    activity,
                    R.drawable.dot_active
                )
            )
            // Removing before posting leaves at most one pending run. Each page change, whether
            // from a swipe or the slider itself, restarts the 3600 ms wait.
            activity.sliderHandler?.removeCallbacks(activity.sliderRunnable)
            activity.sliderHandler?.postDelayed(activity.sliderRunnable, 3600)
        }
        catch (e: Exception) {
            // A position past the end of dots throws there and is only logged, leaving every dot
            // inactive.
            e.printStackTrace()
        }
    }
}
