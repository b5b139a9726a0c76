package com.example.sadas.base

import androidx.lifecycle.MutableLiveData
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.example.sadas.api.PagingApiData
import com.example.sadas.loadsir.LoadContentStatus

/**
 * A list the server hands out ten to a page: the first page with the page states, each further
 * page on load-more. [fetchPage] asks for one page of [A], [map] turns each record into a row.
 */
abstract class PagedListViewModel<A, T> : BaseViewModel() {

    val loadMoreStatus = MutableLiveData<LoadMoreStatus>()

    /** Last loaded page, 1-based; it advances only after a non-empty page arrives. */
    private var currentPageIndex = 1

    val firstPageData = MutableLiveData<List<T>>()
    val morePageData = MutableLiveData<List<T>>()

    protected abstract suspend fun fetchPage(pageIndex: Int): PagingApiData<A>

    protected abstract fun map(record: A): T

    /** Runs with a non-empty first page, before it is shown. */
    protected open fun onFirstPage(list: List<T>) {
    }

    fun fetchFirstPageData() {
        launch({
            loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
            val pagingApiData = fetchPage(1)
            val list = pagingApiData.records?.map { map(it) } ?: emptyList()
            if (list.isEmpty()) {
                loadContentStatus.value = LoadContentStatus.EMPTY
                return@launch
            }
            onFirstPage(list)
            firstPageData.value = list
            loadContentStatus.value = LoadContentStatus.SUCCESS
            currentPageIndex = 1
            loadMoreStatus.value =
                if ((pagingApiData.total ?: 0) / 10 == 0) LoadMoreStatus.End else LoadMoreStatus.Complete
        }, {
            loadContentStatus.value = LoadContentStatus.ERROR
        }, showErrorToast = false)
    }

    fun fetchMorePageData() {
        launch({
            val loadPageIndex = currentPageIndex + 1
            val pagingApiData = fetchPage(loadPageIndex)
            val list = pagingApiData.records?.map { map(it) } ?: emptyList()
            if (list.isEmpty()) {
                loadMoreStatus.value = LoadMoreStatus.End
                return@launch
            }
            morePageData.value = list
            currentPageIndex = loadPageIndex
            loadMoreStatus.value =
                if ((pagingApiData.total ?: 0) / 10 == currentPageIndex - 1) LoadMoreStatus.End else LoadMoreStatus.Complete
        }, {
            loadMoreStatus.value = LoadMoreStatus.Fail
        })
    }
}
