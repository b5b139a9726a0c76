/*
 * Loads a paged list of sub-episodes for one media item and publishes the first page and each
 * further page through separate LiveData. The first-page call also drives the full-content status.
 * Later page calls drive only the load-more status. currentPageIndex is the state shared between
 * the two paths: the first page resets it to 1, and each successful further page advances it.
 * Before a page is published, fillLocalPlayRecordInfo joins it with the user's play records from
 * the Room database and with the episode currently playing.
 */
package com.example.sadas.dialog

import androidx.lifecycle.MutableLiveData
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.example.sadas.api.RetrofitClient
import com.example.sadas.api.domain.MediaSubEpisodeIndexApiData
import com.example.sadas.base.BaseViewModel
import com.example.sadas.entity.MediaSubEpisodeIndexInfo
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.play.PlayManager
import com.example.sadas.room.SadaDatabase
import com.example.sadas.store.userId
import com.example.sadas.utils.LogHelper
import com.example.sadas.utils.mapper
import com.lzx.starrysky.utils.orDef

class MediaSubEpisodeIndexListViewModel : BaseViewModel() {

    val loadMoreStatus = MutableLiveData<LoadMoreStatus>()

    private var currentPageIndex = 1


    val subEpisodeIndexFirstPageData = MutableLiveData<MutableList<MediaSubEpisodeIndexInfo>>()

    fun fetchFirstPageSubEpisodeIndexDataList(mediaId: String, sortType: Int) {
        launch({
            loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
            val result = RetrofitClient.API_SERVICE.getSubEpisodeIndexList(mediaId, 1, sortType)
            val data = result.apiData()
            val filledSubEpisodeList = fillLocalPlayRecordInfo(mediaId, data.records)
            // An empty page shows the EMPTY state and leaves the previous list and the page index
            // unchanged.
            if (filledSubEpisodeList.isEmpty()) {
                loadContentStatus.value = LoadContentStatus.EMPTY
                return@launch
            }
            subEpisodeIndexFirstPageData.value = filledSubEpisodeList.toMutableList()
            loadContentStatus.value = LoadContentStatus.SUCCESS
            // The index is reset only after a successful first page, so a later load-more request
            // starts from page 2.
            currentPageIndex = 1
            // This assumes ten items per page. For example, a total of 8 gives 8/10 = 0, so the
            // status is End. A total of 25 gives 2, so the status is Complete and more pages can
            // be requested.
            loadMoreStatus.value = if (((data.total ?: 0) / 10) == 0) LoadMoreStatus.End else LoadMoreStatus.Complete
        }, {
            loadContentStatus.value = LoadContentStatus.ERROR
        }, showErrorToast = false)

    }

    val subEpisodeIndexMorePageData = MutableLiveData<MutableList<MediaSubEpisodeIndexInfo>>()
    fun fetchMorePageSubEpisodeIndexDataList(mediaId: String, sortType: Int) {
        launch({
            // The index advances only on a non-empty success (see the assignment below), so a
            // failed or empty attempt asks for the same page again next time.
            val nextPage = currentPageIndex + 1
            val result = RetrofitClient.API_SERVICE.getSubEpisodeIndexList(mediaId, nextPage, sortType)
            val data = result.apiData()
            val filledSubEpisodeList = fillLocalPlayRecordInfo(mediaId, data.records)
            if (filledSubEpisodeList.isEmpty()) {
                loadMoreStatus.value = LoadMoreStatus.End
                return@launch
            }
            subEpisodeIndexMorePageData.value = filledSubEpisodeList.toMutableList()
            currentPageIndex = nextPage
            // With a total of 25, total/10 is 2. nextPage 2 gives 1, which is not 2, so the status
            // is Complete. nextPage 3 gives 2, so the status is End.
            loadMoreStatus.value =
                if (((data.total ?: 0) / 10) == (nextPage - 1)) LoadMoreStatus.End else LoadMoreStatus.Complete
        }, {
            // Failure changes only the load-more status, not currentPageIndex.
            loadMoreStatus.value = LoadMoreStatus.Fail
        }, showErrorToast = false)
    }

    //给剧集赋值本地播放记录
    private fun fillLocalPlayRecordInfo(
        mediaId: String,
        list: List<MediaSubEpisodeIndexApiData>?
    ): List<MediaSubEpisodeIndexInfo> {
        // A null or empty page yields an empty list, which the callers treat as EMPTY or End.
        if (list.isNullOrEmpty()) return emptyList()
        // All play records for the page are fetched in one query keyed by media, sub-episode ids
        // and user, with null ids sent as "".
        val mediaPlayRecordDao = SadaDatabase.instance.mediaPlayRecordDao()

        //找出本地播放记录，没有则为null
        val playRecordDB = mediaPlayRecordDao.getMediaPlayRecordList(
            mediaId,
            list.map { it.albumSubSetId ?: "" },
            userId
        )
        // Each item is matched to its record by sub-episode id. With no match, the progress passed
        // on is 0L and the completion flag falls back to orDef().
        return list.map {
            val mediaPlayRecordDB =
                playRecordDB?.find { record -> it.albumSubSetId == record.subEpisodeId }
            LogHelper.d("MediaSubEpisodeIndex", "${it.albumSubSetId}的本地播放记录为${mediaPlayRecordDB}")
            // The current episode is read for each item, and "-1" is passed when nothing is
            // playing.
            val currentPlayMediaSubEpisodeInfo = PlayManager.currentPlayMediaSubEpisodeInfo.value
            it.mapper(
                currentPlayMediaSubEpisodeInfo?.id ?: "-1",
                mediaPlayRecordDB?.playProgressTime ?: 0L,
                mediaPlayRecordDB?.playCompleteOnce.orDef()
            )
        }
    }
}
