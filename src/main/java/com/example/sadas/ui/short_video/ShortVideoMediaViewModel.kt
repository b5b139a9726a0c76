/*
 * Fetches the short video list in pages of ten and publishes it through LiveData. A first-page
 * fetch drives either the full-page load state or, on refresh, the spinner, and resets the page
 * counter. A more-page fetch requests the page after currentPageIndex and advances it only when
 * that page is non-empty. After each successful fetch, loadMoreStatus is recomputed from the
 * server total.
 */
package com.example.sadas.ui.short_video

import androidx.lifecycle.MutableLiveData
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.example.sadas.api.RetrofitClient
import com.example.sadas.base.BaseViewModel
import com.example.sadas.brvah.provider.TemplateVideoMediaStaggered
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.utils.mapper

class ShortVideoMediaViewModel : BaseViewModel() {

    val refreshStatus = MutableLiveData<Boolean>()

    val loadMoreStatus = MutableLiveData<LoadMoreStatus>()

    /**
     * Last page appended, counted from 1; an empty or failed more-page fetch leaves it unchanged,
     * so the next load-more asks for the same page.
     */
    private var currentPageIndex = 1
    
    val shortVideoMediaFirstPageData = MutableLiveData<List<MultiItemEntity>>()

    val shortVideoMorePageData = MutableLiveData<List<MultiItemEntity>>()

    fun fetchShortVideoMediaFirstPageData(isRefresh : Boolean){
        if(isRefresh){
            refreshStatus.value = true
        } else {
            loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
        }
        launch(block = {
            val firstPageData = RetrofitClient.API_SERVICE.getShortVideoMediaList(1).apiData()
            val drawVideoMediaList = firstPageData.records?.mapIndexed { index, videoMediaData ->
                TemplateVideoMediaStaggered(videoMediaData.mapper(), index)
            } ?: emptyList()
            if (drawVideoMediaList.isEmpty()) {
                // Both indicators are set because either an initial load or a refresh may end
                // here.
                loadContentStatus.value = LoadContentStatus.EMPTY
                refreshStatus.value = false
                return@launch
            }
            shortVideoMediaFirstPageData.value = drawVideoMediaList.toMutableList()
            if(isRefresh){
                refreshStatus.value = false
            } else {
                loadContentStatus.value = LoadContentStatus.SUCCESS
            }
            currentPageIndex = 1
            loadMoreStatus.value = if ((firstPageData.total ?: 0) / 10 == 0) {
                LoadMoreStatus.End
            } else {
                LoadMoreStatus.Complete
            }
        }, error = {
            if(isRefresh){
                refreshStatus.value = false
            } else {
                loadContentStatus.value = LoadContentStatus.ERROR
            }
        })
    }

    fun fetchShortVideoMediaMorePageData(){
        launch(block = {
            val pageIndex = currentPageIndex + 1
            val morePageData = RetrofitClient.API_SERVICE.getShortVideoMediaList(pageIndex).apiData()
            val drawVideoMediaList = morePageData.records?.mapIndexed { index, videoMediaData ->
                TemplateVideoMediaStaggered(videoMediaData.mapper(), currentPageIndex * 10 + index)
            } ?: emptyList()
            if (drawVideoMediaList.isEmpty()) {
                loadMoreStatus.value = LoadMoreStatus.End
                return@launch
            }
            shortVideoMorePageData.value = drawVideoMediaList.toMutableList()
            currentPageIndex = pageIndex
            loadMoreStatus.value = if ((morePageData.total ?: 0) / 10 == currentPageIndex - 1) {
                LoadMoreStatus.End
            } else {
                LoadMoreStatus.Complete
            }
        }, error = {
            loadMoreStatus.value = LoadMoreStatus.Fail
        })

    }
}
