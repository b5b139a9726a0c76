/*
 * Loads short videos in two modes: a shuffled home feed paged by currentHomePageIndex, and the
 * list for one given video id. It also loads the id list of all dramas. Each result is mapped to
 * VideoInfo and published through its own LiveData. First loads also drive loadContentStatus,
 * where an empty result means the empty page. The more-loads of both modes share moreVideoListJob,
 * so while one is running, a second call of either is ignored.
 */
package com.example.sadas.ui.short_video

import androidx.lifecycle.MutableLiveData
import com.example.sadas.api.RetrofitClient
import com.example.sadas.entity.VideoInfo
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.utils.mapper
import com.example.sadas.viewmodel.OrderViewModel
import kotlinx.coroutines.Job
import kotlin.random.Random

class ShortVideoListViewModel : OrderViewModel() {

    val homeFirstPageVideoList = MutableLiveData<List<VideoInfo>>()

    val homeMorePageVideoList = MutableLiveData<List<VideoInfo>>()

    val specificVideoList = MutableLiveData<List<VideoInfo>>()

    val moreSpecificVideoList = MutableLiveData<List<VideoInfo>>()

    val updateUnlockSpecificVideoList = MutableLiveData<List<VideoInfo>>()

    val allVideoMediaIdRequestSuccess = MutableLiveData<Boolean>()

    /**
     * Readable from outside but written only by fetchAllVideoMediaIdList.
     */
    var allVideoMediaIdList: List<String> = emptyList()
        private set

    // The server shuffles the feed by this factor, so one value per feed keeps the pages apart.
    private val randomFactor = Random.nextInt(1, Int.MAX_VALUE)

    /**
     * The last home page loaded; it is reset to 1 only after a first page that has videos.
     */
    private var currentHomePageIndex = 1

    // Page selections near the end ask again while a request is running; only one runs at a time.
    private var moreVideoListJob: Job? = null

    fun fetchFirstPageHomeVideoList() {
        loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
        launch({
            val videoList = RetrofitClient.API_SERVICE.getRecommendShortVideoList(1, randomFactor)
                .apiData().records?.map { it.mapper() } ?: emptyList()
            if (videoList.isEmpty()) {
                loadContentStatus.value = LoadContentStatus.EMPTY
                return@launch
            }
            currentHomePageIndex = 1
            homeFirstPageVideoList.value = videoList
            loadContentStatus.value = LoadContentStatus.SUCCESS
        }, {
            loadContentStatus.value = LoadContentStatus.ERROR
        })
    }

    fun fetchMorePageHomeVideoList() {
        // A call while the previous more-load is still active returns at once instead of queuing.
        if (moreVideoListJob?.isActive == true) return
        moreVideoListJob = launch({
            val pageIndex = currentHomePageIndex + 1
            val videoList = RetrofitClient.API_SERVICE.getRecommendShortVideoList(pageIndex, randomFactor)
                .apiData().records?.map { it.mapper() } ?: emptyList()
            // An empty page publishes nothing and keeps the index, so the next call asks for the
            // same page again.
            if (videoList.isNotEmpty()) {
                currentHomePageIndex = pageIndex
                homeMorePageVideoList.value = videoList
            }
        })
    }

    /**
     * No index is kept in this mode; the video id alone selects the list.
     */
    fun fetchSpecificVideoList(videoId: String) {
        loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
        launch({
            val videoList = requestSpecificVideoList(videoId)
            if (videoList.isEmpty()) {
                loadContentStatus.value = LoadContentStatus.EMPTY
                return@launch
            }
            specificVideoList.value = videoList
            loadContentStatus.value = LoadContentStatus.SUCCESS
        }, {
            loadContentStatus.value = LoadContentStatus.ERROR
        })
    }

    fun fetchMoreSpecificVideoList(videoId: String) {
        if (moreVideoListJob?.isActive == true) return
        moreVideoListJob = launch({
            // Each more-load requests the same id again, and an empty answer publishes nothing.
            val videoList = requestSpecificVideoList(videoId)
            if (videoList.isNotEmpty()) {
                moreSpecificVideoList.value = videoList
            }
        })
    }

    // "2" asks for the landscape dramas, "1" for the portrait ones.
    fun fetchAllVideoMediaIdList(isLandscapeVideo: Boolean) {
        launch({
            // The list is stored before the flag is set, so an observer of
            // allVideoMediaIdRequestSuccess can read it at once.
            allVideoMediaIdList = RetrofitClient.API_SERVICE
                .getAllVideoMediaIdList(if (isLandscapeVideo) "2" else "1").apiData()
            allVideoMediaIdRequestSuccess.value = true
        })
    }

    /**
     * Unlike the other loads, the result is published even when empty, and the page state is left
     * alone.
     */
    fun fetchUpdateUnlockSpecificVideoList(videoId: String) {
        launch({
            updateUnlockSpecificVideoList.value = requestSpecificVideoList(videoId)
        })
    }

    /**
     * A null records field counts as an empty list.
     */
    private suspend fun requestSpecificVideoList(videoId: String): List<VideoInfo> =
        RetrofitClient.API_SERVICE.getSpecificShortVideoList(videoId).apiData().records
            ?.map { it.mapper() } ?: emptyList()
}
