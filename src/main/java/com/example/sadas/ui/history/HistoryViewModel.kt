/*
 * Loads the signed-in user's history lists page by page and publishes them through LiveData for a
 * paged list screen. fetchHistoryFirstPageData starts a list over from page 1, showing progress
 * either through refreshStatus for a pull-to-refresh or through loadContentStatus for a full-page
 * load. fetchHistoryMorePageDataList then asks for the page after currentPageIndex. Both go
 * through fetchHistoryPage, which picks the endpoint by type and turns records into waterfall
 * cards whose positions continue across pages. currentPageIndex is the shared state: a successful
 * first page sets it to 1 and each non-empty later page moves it on.
 */
package com.example.sadas.ui.history

import androidx.lifecycle.MutableLiveData
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.example.sadas.api.PagingApiData
import com.example.sadas.api.RetrofitClient
import com.example.sadas.base.BaseViewModel
import com.example.sadas.brvah.provider.TemplateMediaStaggered
import com.example.sadas.brvah.provider.TemplateVideoMediaStaggered
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.store.isLogin
import com.example.sadas.utils.mapper

/**
 * The user's lists by history type: 1 collected sound books, 2 sound book play history, 3 short
 * video play history, 4 bought sound books, 5 bought short videos.
 */
class HistoryViewModel : BaseViewModel() {

    /**
     * True while a pull-to-refresh runs; set false when it ends or fails, or when the user is not
     * logged in.
     */
    val refreshStatus = MutableLiveData<Boolean>()

    /**
     * Complete when more pages may follow, End after the last page or an empty one, and Fail when
     * a later page fails to load.
     */
    val loadMoreStatus = MutableLiveData<LoadMoreStatus>()

    /**
     * Cards of page 1, numbered from position 0.
     */
    val historyFirstPageData = MutableLiveData<List<MultiItemEntity>>()

    /**
     * Cards of one later page, numbered on from currentPageIndex × 10.
     */
    val historyMorePageData = MutableLiveData<List<MultiItemEntity>>()

    /**
     * Last loaded page, 1-based; it advances only after a non-empty later page.
     */
    private var currentPageIndex = 1

    /**
     * isRefresh picks how progress shows: the pull indicator and an error toast, or the full-page
     * loading and error states. It is also passed on to launch as showErrorToast and isRefresh.
     */
    fun fetchHistoryFirstPageData(type: Int, isRefresh: Boolean) {
        // These lists belong to a user; without one the page points back to home.
        if (!isLogin()) {
            // Clears the refresh indicator whether or not the caller started one.
            refreshStatus.value = false
            loadContentStatus.value = LoadContentStatus.EMPTY_NEED_GOTO_HOME
            return
        }
        if (isRefresh) {
            refreshStatus.value = true
        } else {
            loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
        }
        // Page 1 starts at position 0 whatever was loaded before.
        launch(block = {
            val (historyList, isLastPage) = fetchHistoryPage(type, 1, 0)
            if (isRefresh) {
                // Stops the refresh indicator before either outcome below, so an empty result does
                // not leave it spinning.
                refreshStatus.value = false
            }
            if (historyList.isEmpty()) {
                // An empty first page leads to the same go-home state as being logged out.
                loadContentStatus.value = LoadContentStatus.EMPTY_NEED_GOTO_HOME
                return@launch
            }
            historyFirstPageData.value = historyList
            loadContentStatus.value = LoadContentStatus.SUCCESS
            currentPageIndex = 1
            loadMoreStatus.value = if (isLastPage) LoadMoreStatus.End else LoadMoreStatus.Complete
        }, error = {
            if (isRefresh) {
                // A failed refresh keeps the list on screen and only stops the indicator.
                refreshStatus.value = false
            } else {
                loadContentStatus.value = LoadContentStatus.ERROR
            }
        }, showErrorToast = isRefresh, isRefresh = isRefresh)
    }

    /**
     * Loads the page after currentPageIndex, with cards starting at currentPageIndex × 10. For
     * example, after page 2 it asks for page 3 with positions from 20.
     */
    fun fetchHistoryMorePageDataList(type: Int) {
        launch(block = {
            val pageIndex = currentPageIndex + 1
            val (historyList, isLastPage) = fetchHistoryPage(type, pageIndex, currentPageIndex * 10)
            if (historyList.isEmpty()) {
                // An empty page ends the list, and currentPageIndex stays where it was.
                loadMoreStatus.value = LoadMoreStatus.End
                return@launch
            }
            historyMorePageData.value = historyList
            currentPageIndex = pageIndex
            loadMoreStatus.value = if (isLastPage) LoadMoreStatus.End else LoadMoreStatus.Complete
        }, error = {
            loadMoreStatus.value = LoadMoreStatus.Fail
        }, showErrorToast = false)
    }

    /**
     * One page of the list of [type] as waterfall cards numbered from [firstPosition], and whether
     * it is the last page.
     */
    private suspend fun fetchHistoryPage(
        type: Int,
        pageIndex: Int,
        firstPosition: Int
    ): Pair<List<MultiItemEntity>, Boolean> {
        // Assigned in whichever branch of the when runs, so the last-page check below can read
        // total from either endpoint.
        val api = RetrofitClient.API_SERVICE
        // Example of the last-page check: total 25 gives 25 / 10 = 2, so page 3 is the last. With
        // total 20, page 2 is not marked last, and the empty page 3 then ends the list through the
        // empty check. A null total counts as 0, which marks page 1 as the last.
        val pagingApiData: PagingApiData<*>
        // Types 1, 2 and 4 take the sound book branch. Any other type goes to the short video
        // branch, where 3 is play history and every other value is the bought list.
        val historyList: List<MultiItemEntity> = when (type) {
            1, 2, 4 -> {
                val mediaPage = when (type) {
                    1 -> api.getUserCollectMediaList(pageIndex)
                    2 -> api.getUserPlayHistoryMediaList(pageIndex)
                    else -> api.getUserBuyMediaList(pageIndex)
                }.apiData()
                pagingApiData = mediaPage
                // Null records make the when yield null, which the elvis after it turns into an
                // empty list.
                mediaPage.records?.mapIndexed { index, media ->
                    TemplateMediaStaggered(media.mapper(), firstPosition + index)
                }
            }
            else -> {
                val videoMediaPage = if (type == 3) {
                    api.getUserShortVideoPlayHistoryMediaList(pageIndex)
                } else {
                    api.getUserBuyShortVideoList(pageIndex)
                }.apiData()
                pagingApiData = videoMediaPage
                videoMediaPage.records?.mapIndexed { index, videoMedia ->
                    TemplateVideoMediaStaggered(videoMedia.mapper(), firstPosition + index)
                }
            }
        } ?: emptyList()
        // Pages hold 10 items, so total/10 full pages before this one make it the last.
        return historyList to ((pagingApiData.total ?: 0) / 10 == pageIndex - 1)
    }
}
