/*
 * Loads a media item's comments in pages of ten and exposes them through LiveData. The first-page
 * fetch drives the whole-screen load state, and the more-page fetch drives only the load-more
 * footer status. Both map API records to MediaCommentInfo and share currentPageIndex, which the
 * first-page fetch resets to 1.
 */
package com.example.sadas.ui.media_comment

import androidx.lifecycle.MutableLiveData
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.example.sadas.api.PagingApiData
import com.example.sadas.api.RetrofitClient
import com.example.sadas.api.domain.MediaCommentInfoApiData
import com.example.sadas.base.BaseViewModel
import com.example.sadas.entity.MediaCommentInfo
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.utils.mapper

class MediaCommentViewModel : BaseViewModel() {


    //加载更多的状态
    val loadMoreStatus = MutableLiveData<LoadMoreStatus>()

    /**
     * Last page shown so far; it changes only after a non-empty page arrives.
     */
    private var currentPageIndex = 1

    val commentFirstPageData = MutableLiveData<List<MediaCommentInfo>>()
    /**
     * Holds only the newest page's records, not the accumulated list.
     */
    val commentMorePageData = MutableLiveData<List<MediaCommentInfo>>()



    /**
     * 作品下评论的首页数据
     */
    fun fetchCommentFirstPageData(mediaId: String) {
        launch({

            loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING

            val pagingApiData: PagingApiData<MediaCommentInfoApiData> =
                RetrofitClient.API_SERVICE.getMediaCommentList(mediaId, 1).apiData()

            val commentList =
                pagingApiData.records?.map { it.mapper() }
                    ?: emptyList()

            if (commentList.isEmpty()) {
                // An empty first page leaves currentPageIndex and loadMoreStatus unchanged.
                loadContentStatus.value = LoadContentStatus.EMPTY
                return@launch
            }
            commentFirstPageData.value = commentList.toMutableList()
            loadContentStatus.value = LoadContentStatus.SUCCESS

            currentPageIndex = 1
            //如果到尾页，全部加载完毕
            loadMoreStatus.value = if ((pagingApiData.total ?: 0) / 10 == 0) {
                LoadMoreStatus.End
            } else {

                LoadMoreStatus.Complete
            }
        }, {

            loadContentStatus.value = LoadContentStatus.ERROR
        })
    }

    /**
     * 作品下评论的更多页数据
     */
    fun fetchCommentMorePageData(mediaId: String) {
        launch({
            // The next page is computed here but stored only after success, so a failed or empty
            // fetch keeps the index and a retry asks for the same page.
            val currentPage = currentPageIndex + 1
            val pagingApiData: PagingApiData<MediaCommentInfoApiData> =
                RetrofitClient.API_SERVICE.getMediaCommentList(mediaId, currentPage)
                    .apiData()

            val commentList =
                pagingApiData.records?.map { it.mapper() }
                    ?: emptyList()

            if (commentList.isEmpty()) {
                loadMoreStatus.value = LoadMoreStatus.End
                return@launch
            }
            commentMorePageData.value = commentList.toMutableList()
            currentPageIndex = currentPage
            //如果到尾页，全部加载完毕
            loadMoreStatus.value = if ((pagingApiData.total ?: 0) / 10 == currentPageIndex -1) {
                LoadMoreStatus.End
            } else {
                LoadMoreStatus.Complete
            }
        }, {
            // A failed request marks the footer as Fail rather than the whole screen as ERROR.
            loadMoreStatus.value = LoadMoreStatus.Fail
        })
    }

}
