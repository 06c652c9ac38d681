package co.calnoria.utils

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView that asks for the next page when its last item shows and the loaded
 * count is a full multiple of the page size; pages start at 0.
 */
class CustomRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {
    private var pageNo = 0
    private var requestedAt = -1

    fun setPageNo(page: Int) {
        pageNo = page
        requestedAt = -1
    }

    fun enablePagination(perPage: Int, listener: LoadMoreListener) {
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val count = adapter?.itemCount ?: 0
                val last = (layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: return
                if (count == 0 || last < count - 1 || count == requestedAt) return
                requestedAt = count
                if (count % perPage == 0) {
                    pageNo++
                    listener.onLoadMore(pageNo)
                } else {
                    listener.nothingToLoad()
                }
            }
        })
    }

    interface LoadMoreListener {
        fun onLoadMore(nextPageNo: Int)
        fun nothingToLoad()
    }
}
