/*
 * Loads the media of one type, filtered by status, page by page for a waterfall list. The
 * first-page call resets paging and reports progress through refreshStatus or loadContentStatus.
 * The more-page call asks for the page after currentPageIndex and numbers its cards on from
 * currentPageIndex × 10. A status of 0 is passed to the API as null.
 */
package com.example.sadas.ui.media_type

import androidx.lifecycle.MutableLiveData
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.example.sadas.api.RetrofitClient
import com.example.sadas.base.BaseViewModel
import com.example.sadas.brvah.provider.TemplateMediaStaggered
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.utils.mapper

class MediaListInMediaTypeViewModel : BaseViewModel() {

    val refreshStatus = MutableLiveData<Boolean>()

    val loadMoreStatus = MutableLiveData<LoadMoreStatus>()

    val mediaListFirstPageData = MutableLiveData<List<MultiItemEntity>>()

    val mediaListMorePageData = MutableLiveData<List<MultiItemEntity>>()

    /**
     * Last loaded page, 1-based; it advances only after a non-empty later page.
     */
    private var currentPageIndex = 1

    /**
     * [status] 0 is every media of the type, 1 those still updating, 2 the finished ones.
     */
    fun fetchMediaListFirstPageData(typeId: String, status: Int, isRefresh: Boolean) {
        // A refresh shows the pull indicator; otherwise the full-page loading state is shown.
        if (isRefresh) {
            refreshStatus.value = true
        } else {
            loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
        }
        // Page 1 is the last when total / 10 is 0, for example total 9. Total 10 gives 1, so a
        // load-more is allowed, and page 2 then comes back empty and ends the list.
        launch(block = {
            val pagingApiData = RetrofitClient.API_SERVICE
                .getMediaListInMediaType(1, typeId, status.takeIf { it != 0 }).apiData()
            val mediaList = pagingApiData.records?.mapIndexed { index, api ->
                TemplateMediaStaggered(api.mapper(), index)
            } ?: emptyList()
            if (isRefresh) {
                refreshStatus.value = false
            }
            if (mediaList.isEmpty()) {
                // An empty first page shows the plain EMPTY state.
                loadContentStatus.value = LoadContentStatus.EMPTY
                return@launch
            }
            mediaListFirstPageData.value = mediaList
            loadContentStatus.value = LoadContentStatus.SUCCESS
            currentPageIndex = 1
            loadMoreStatus.value =
                if ((pagingApiData.total ?: 0) / 10 == 0) LoadMoreStatus.End else LoadMoreStatus.Complete
        }, error = {
            if (isRefresh) {
                // A failed refresh keeps the shown list and only stops the indicator.
                refreshStatus.value = false
            } else {
                loadContentStatus.value = LoadContentStatus.ERROR
            }
        }, showErrorToast = isRefresh, isRefresh = isRefresh)
    }

    /**
     * Card positions continue from the previous page because currentPageIndex is read before it
     * advances. After page 1, the cards of page 2 are numbered from 10.
     */
    fun fetchMediaListMorePageDataList(typeId: String, status: Int) {
        // The last-page check uses the index after it advances: total 25 makes page 3 the last,
        // since 25 / 10 = 2 = 3 − 1.
        launch(block = {
            val pageIndex = currentPageIndex + 1
            val pagingApiData = RetrofitClient.API_SERVICE
                .getMediaListInMediaType(pageIndex, typeId, status.takeIf { it != 0 }).apiData()
            val mediaList = pagingApiData.records?.mapIndexed { index, api ->
                TemplateMediaStaggered(api.mapper(), currentPageIndex * 10 + index)
            } ?: emptyList()
            if (mediaList.isEmpty()) {
                // An empty page ends the list without moving currentPageIndex.
                loadMoreStatus.value = LoadMoreStatus.End
                return@launch
            }
            mediaListMorePageData.value = mediaList
            currentPageIndex = pageIndex
            loadMoreStatus.value =
                if ((pagingApiData.total ?: 0) / 10 == currentPageIndex - 1) LoadMoreStatus.End else LoadMoreStatus.Complete
        }, error = {
            loadMoreStatus.value = LoadMoreStatus.Fail
        }, showErrorToast = false)
    }
}
