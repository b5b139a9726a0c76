/*
 * Pages the have-fun list 10 items at a time into staggered items, each given a running index
 * across pages. The first-page load drives refreshStatus or loadContentStatus, plus
 * loadMoreStatus. Each more-page call asks for currentPageIndex + 1 and publishes only the new
 * items.
 */
package com.example.sadas.ui.have_fun

import androidx.lifecycle.MutableLiveData
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.example.sadas.api.RetrofitClient
import com.example.sadas.base.BaseViewModel
import com.example.sadas.brvah.provider.TemplateMediaStaggered
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.utils.mapper

class HaveFunViewModel : BaseViewModel() {

    val refreshStatus = MutableLiveData<Boolean>()

    val loadMoreStatus = MutableLiveData<LoadMoreStatus>()

    val haveFunFirstPageData = MutableLiveData<List<MultiItemEntity>>()

    val haveFunMorePageData = MutableLiveData<List<MultiItemEntity>>()

    // Last loaded page, 1-based, 10 items a page.
    private var currentPageIndex = 1

    /**
     * isRefresh chooses the indicator: the pull-to-refresh spinner or the full-page loading state.
     */
    fun fetchHaveFunFirstPageData(isRefresh: Boolean) {
        if (isRefresh) {
            refreshStatus.value = true
        } else {
            loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
        }
        launch({
            val firstPageData = RetrofitClient.API_SERVICE.getHaveFunList(1).apiData()
            val mediaList = firstPageData.records?.mapIndexed { index, mediaData ->
                TemplateMediaStaggered(mediaData.mapper(), index)
            } ?: emptyList()
            if (isRefresh) {
                // Stopped before the empty check, so the spinner also stops on an empty result.
                refreshStatus.value = false
            }
            if (mediaList.isEmpty()) {
                // Even on refresh, an empty result switches the page to the empty state.
                loadContentStatus.value = LoadContentStatus.EMPTY
                return@launch
            }
            haveFunFirstPageData.value = mediaList
            loadContentStatus.value = LoadContentStatus.SUCCESS
            // Reset so the next load-more asks for page 2.
            currentPageIndex = 1
            // More pages are offered only if total is at least 10. For example, total 9 gives 9 /
            // 10 = 0, so End; total 25 gives Complete.
            loadMoreStatus.value =
                if ((firstPageData.total ?: 0) / 10 == 0) LoadMoreStatus.End else LoadMoreStatus.Complete
        }, {
            if (isRefresh) {
                refreshStatus.value = false
            } else {
                loadContentStatus.value = LoadContentStatus.ERROR
            }
        })
    }

    fun fetchHaveFunMorePageData() {
        launch({
            val pageIndex = currentPageIndex + 1
            val morePageData = RetrofitClient.API_SERVICE.getHaveFunList(pageIndex).apiData()
            val mediaList = morePageData.records?.mapIndexed { index, mediaData ->
                TemplateMediaStaggered(mediaData.mapper(), currentPageIndex * 10 + index)
            } ?: emptyList()
            if (mediaList.isEmpty()) {
                loadMoreStatus.value = LoadMoreStatus.End
                return@launch
            }
            haveFunMorePageData.value = mediaList
            // Advanced only after a non-empty page, so a failed or empty call leaves the index
            // where it was.
            currentPageIndex = pageIndex
            loadMoreStatus.value =
                if ((morePageData.total ?: 0) / 10 == currentPageIndex - 1) LoadMoreStatus.End else LoadMoreStatus.Complete
        }, {
            // currentPageIndex is unchanged, so a retry asks for the same page.
            loadMoreStatus.value = LoadMoreStatus.Fail
        })
    }
}
