/*
 * firstPageData replaces the adapter's rows, morePageData appends to them, and loadMoreStatus
 * drives the footer. The RecyclerView itself serves as the LoadSir container, so loading, empty
 * and error states cover only the list.
 */
package com.example.sadas.base

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.brvah.SimpleBaseQuickAdapter
import com.example.sadas.ext.setLoadMoreStatus
import com.example.sadas.ext.singleClick

/**
 * A screen with a back button and one paged list: [listId] in the layout, rows of [itemLayoutRes]
 * filled by [convert]. The first page loads on start and on retry, the next one on load-more.
 */
abstract class PagedListActivity<T, VM : PagedListViewModel<*, T>> : BaseVmActivity<VM>() {

    protected abstract val listId: Int

    protected abstract val itemLayoutRes: Int

    protected abstract fun convert(holder: BaseViewHolder, item: T)

    /**
     * Lazy because itemLayoutRes is an abstract property of the subclass and is not yet set while
     * this base is constructed; its first use is in initView.
     */
    private val adapter by lazy {
        object : SimpleBaseQuickAdapter<T, BaseViewHolder>(itemLayoutRes, ArrayList()) {
            override fun convert(holder: BaseViewHolder, item: T) = this@PagedListActivity.convert(holder, item)
        }.apply {
            // Reaching the footer asks for the page after the last loaded one.
            onLoadMoreListener = {
                mViewModel.fetchMorePageData()
            }
        }
    }

    override fun initView() {
        changeStatusBarDarkMode(true)
        findViewById<RecyclerView>(listId).adapter = adapter
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.ivBack).singleClick {
            finish()
        }
    }

    override fun initObserver() {
        mViewModel.loadMoreStatus.observe(this) { adapter.setLoadMoreStatus(it) }
        mViewModel.firstPageData.observe(this) { adapter.setList(it) }
        mViewModel.morePageData.observe(this) { adapter.addData(it) }
    }

    override fun initData() {
        mViewModel.fetchFirstPageData()
    }

    override fun providePageStateContainer(): View = findViewById<RecyclerView>(listId)

    /**
     * The error state only follows a failed first page, so a retry starts again from page 1.
     */
    override fun pageStateErrorRetryAction() {
        mViewModel.fetchFirstPageData()
    }
}
