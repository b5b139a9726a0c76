/*
 * Inflates layout_common_load_more as the list footer and returns, for each of the loading,
 * complete, end and fail states, the child view that stands for it.
 */
package com.example.sadas.brvah

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.chad.library.adapter.base.loadmore.BaseLoadMoreView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R

/**
 * Load-more footer of the app's lists; BaseLoadMoreView shows one of the four state views.
 */
class CommonLoadMoreView : BaseLoadMoreView() {

    /**
     * Inflated without attaching, since the adapter adds the footer to the list itself.
     */
    override fun getRootView(parent: ViewGroup): View =
        LayoutInflater.from(parent.context).inflate(R.layout.layout_common_load_more, parent, false)

    override fun getLoadingView(holder: BaseViewHolder): View = holder.getView(R.id.llLoadMoreLoadingVew)

    override fun getLoadComplete(holder: BaseViewHolder): View = holder.getView(R.id.llLoadMoreCompleteVew)

    override fun getLoadEndView(holder: BaseViewHolder): View = holder.getView(R.id.llLoadMoreEndVew)

    override fun getLoadFailView(holder: BaseViewHolder): View = holder.getView(R.id.flLoadMoreFailVew)
}
