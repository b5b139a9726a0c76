/*
 * Base list adapter with load-more always on: loading starts 5 items before the end, uses
 * CommonLoadMoreView and forwards each load-more event to onLoadMoreListener. On attach it adds
 * the load-more decoration and turns off item animations.
 */
package com.example.sadas.brvah

import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.brvah.decoration.LoadMoreViewGoneWhenNotFullPageDecoration

abstract class SimpleBaseQuickAdapter<T, VH : BaseViewHolder>(
    layoutResId: Int,
    data: MutableList<T>
) : BaseQuickAdapter<T, VH>(layoutResId, data), LoadMoreModule {

    init {
        loadMoreModule.apply {
            preLoadNumber = 5
            loadMoreView = CommonLoadMoreView()

            setOnLoadMoreListener {
                onLoadMoreListener?.invoke()
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        recyclerView.addItemDecoration(LoadMoreViewGoneWhenNotFullPageDecoration())
        recyclerView.itemAnimator = null
    }

    /**
     * Read at each load-more event, so it may be set after construction; while null, those events
     * do nothing.
     */
    var onLoadMoreListener: (() -> Unit)? = null


}
