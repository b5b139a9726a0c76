package com.example.sadas.brvah.adapter

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.brvah.SimpleProviderMultiAdapter

/**
 * Template list with load-more for a 2-column StaggeredGridLayoutManager: the waterfall cards
 * (item types 0 and 7) take one column, every other row spans the full width.
 */
class RecommendListAdapter(
    providers: List<BaseItemProvider<out MultiItemEntity>>
) : SimpleProviderMultiAdapter(true, providers) {

    override fun onViewAttachedToWindow(holder: BaseViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder.itemViewType != 0 && holder.itemViewType != 7) {
            setFullSpan(holder)
        }
    }
}
