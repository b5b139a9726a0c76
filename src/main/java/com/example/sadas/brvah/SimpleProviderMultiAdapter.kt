/*
 * A multi-type list adapter that takes each row's view type from the entity's itemType and hands
 * binding to the provider registered for that type. Load-more is set up only when requested, with
 * the same settings as SimpleBaseQuickAdapter.
 */
package com.example.sadas.brvah

import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.example.sadas.brvah.decoration.LoadMoreViewGoneWhenNotFullPageDecoration

open class SimpleProviderMultiAdapter(
    needLoadMore: Boolean,
    providers: List<BaseItemProvider<out MultiItemEntity>>
) : BaseProviderMultiAdapter<MultiItemEntity>(mutableListOf()),
    LoadMoreModule {

    /**
     * Without load-more: the whole list comes at once.
     */
    constructor(providers: List<BaseItemProvider<out MultiItemEntity>>) : this(false, providers)

    /**
     * Every itemType found in the data needs a provider registered with the same type.
     */
    override fun getItemType(data: List<MultiItemEntity>, position: Int): Int {
        return data[position].itemType
    }

    init {
        // The cast erases each provider's element type; a provider receives only entities whose
        // itemType equals its own, so that mapping must be one-to-one.
        @Suppress("UNCHECKED_CAST")
        providers.forEach { addItemProvider(it as BaseItemProvider<MultiItemEntity>) }

        // When false, the load-more module keeps its defaults and onLoadMoreListener is never
        // called by this class.
        if (needLoadMore) {
            loadMoreModule.apply {
                preLoadNumber = 5
                loadMoreView = CommonLoadMoreView()

                setOnLoadMoreListener {
                    onLoadMoreListener?.invoke()
                }
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        recyclerView.addItemDecoration(LoadMoreViewGoneWhenNotFullPageDecoration())
        recyclerView.itemAnimator = null
    }

    /**
     * Used only when needLoadMore was true, and read at each event, so it can be set after
     * construction.
     */
    var onLoadMoreListener: (() -> Unit)? = null


}
