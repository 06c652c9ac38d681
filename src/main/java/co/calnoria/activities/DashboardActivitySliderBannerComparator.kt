package co.calnoria.activities

import co.calnoria.model.DashBoardDetails

class DashboardActivitySliderBannerComparator<T> : Comparator<Any?> {
    // Orders by banner position; entries without banner data come first
    override fun compare(first: Any?, second: Any?): Int {
        return compareValues(
            (first as DashBoardDetails).banner_data?.banner_pos as Comparable<Any?>?,
            (second as DashBoardDetails).banner_data?.banner_pos as Comparable<Any?>?
        )
    }
}
