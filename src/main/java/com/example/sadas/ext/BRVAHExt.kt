/*
 * Maps a LoadMoreStatus value onto the matching call on an adapter's load-more module.
 */
package com.example.sadas.ext

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.chad.library.adapter.base.viewholder.BaseViewHolder

fun <T, VH : BaseViewHolder> BaseQuickAdapter<T, VH>.setLoadMoreStatus(loadMoreStatus: LoadMoreStatus) {
    // Any status not listed here reaches the else branch and returns without touching the module.
    when (loadMoreStatus) {
        LoadMoreStatus.Complete -> loadMoreModule.loadMoreComplete()
        LoadMoreStatus.Loading -> loadMoreModule.loadMoreToLoading()
        LoadMoreStatus.Fail -> loadMoreModule.loadMoreFail()
        LoadMoreStatus.End -> loadMoreModule.loadMoreEnd()
        else -> return
    }
}
