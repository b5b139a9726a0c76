/*
 * Loads the daily-share cards and toggles likes. The list load moves loadContentStatus from
 * loading to empty, success or error. The like toggle changes the item object in place and then
 * announces it on the bus.
 */
package com.example.sadas.ui.daily_share

import androidx.lifecycle.MutableLiveData
import com.example.sadas.api.RetrofitClient
import com.example.sadas.base.BaseViewModel
import com.example.sadas.entity.DailyShareItemInfo
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.utils.Bus
import com.example.sadas.utils.DAILY_SHARE_DISLIKE_SUCCESS
import com.example.sadas.utils.DAILY_SHARE_LIKE_SUCCESS
import com.example.sadas.utils.mapper

class DailyShareViewModel : BaseViewModel() {

    val dailyShareItemInfoList = MutableLiveData<List<DailyShareItemInfo>>()

    fun fetchDailyShareList() {
        // Set before the request, so a retry also shows the loading page again.
        loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
        launch({
            val itemInfoList = RetrofitClient.API_SERVICE.getDailyShareList().apiData().map { it.mapper() }
            if (itemInfoList.isEmpty()) {
                // An empty list stops here and leaves dailyShareItemInfoList as it was.
                loadContentStatus.value = LoadContentStatus.EMPTY
                return@launch
            }
            dailyShareItemInfoList.value = itemInfoList
            loadContentStatus.value = LoadContentStatus.SUCCESS
        }, {
            loadContentStatus.value = LoadContentStatus.ERROR
        })
    }

    /**
     * Toggles the like of [dailyShareItemInfo]. Once the server accepts it, the item itself is
     * changed and every page showing it redraws from the bus message (the item id).
     */
    fun fetchLikeOrDislikeDailyShare(dailyShareItemInfo: DailyShareItemInfo) {
        launch({
            val like = !dailyShareItemInfo.liked
            // The server gets 1 to like and -1 to unlike. For example, an item with liked false
            // sends 1, and on success liked becomes true and likeCount rises by 1.
            RetrofitClient.API_SERVICE.likeOrDislikeDailyShare(dailyShareItemInfo.id, if (like) 1 else -1).apiData()
            // The item changes only after the call returns, so a failed call leaves it untouched.
            dailyShareItemInfo.liked = like
            dailyShareItemInfo.likeCount += if (like) 1 else -1
            Bus.observe<String>(if (like) DAILY_SHARE_LIKE_SUCCESS else DAILY_SHARE_DISLIKE_SUCCESS)
                .post(dailyShareItemInfo.id)
        })
    }
}
