/*
 * Extends RecyclerView so that scrolling to the bottom asks a registered listener for more items,
 * and the owner then reports through setLoadingData when that load has finished so that the next
 * request can fire.
 */
package com.ralrerix.android.dossier.search.view

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

class LoadMoreRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) :
    RecyclerView(context, attrs, defStyle) {

    private var loadMoreListener: LoadMoreListener? = null
    /**
     * Set here when a request fires and cleared only by the owner, so a load that fails must still
     * call setLoadingData(false) or no later request fires.
     */
    private var isLoadingData = false

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        // A scroll that comes to rest at the end of the list asks for more once, until
        // setLoadingData(false) ends that load.
        if (state == SCROLL_STATE_IDLE && loadMoreListener != null && !isLoadingData && !canScrollVertically(1)) {
            isLoadingData = true
            loadMoreListener?.onLoadMore()
        }
    }

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
    }

    fun setLoadMoreListener(listener: LoadMoreListener) {
        loadMoreListener = listener
    }

    fun setLoadingData(isLoading: Boolean) {
        isLoadingData = isLoading
    }

    interface LoadMoreListener {
        fun onLoadMore()
    }

    companion object
}
