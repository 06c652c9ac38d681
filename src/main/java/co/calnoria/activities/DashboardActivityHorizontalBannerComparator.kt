package co.calnoria.activities

import co.calnoria.model.DashBoardDetails

class DashboardActivityHorizontalBannerComparator<T> : Comparator<Any?> {
    // Orders by banner position; entries without banner data come first
    override fun compare(p0: Any?, p1: Any?): Int {
        return compareValues(
            (p0 as DashBoardDetails).banner_data?.banner_pos as Comparable<Any?>?,
            (p1 as DashBoardDetails).banner_data?.banner_pos as Comparable<Any?>?
        )
    }
}
