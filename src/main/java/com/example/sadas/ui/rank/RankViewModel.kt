package com.example.sadas.ui.rank

import androidx.lifecycle.MutableLiveData
import com.example.sadas.api.RetrofitClient
import com.example.sadas.base.BaseViewModel
import com.example.sadas.entity.UserInfo
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.store.isLogin
import com.example.sadas.utils.mapper

/**
 * One user on the listening-time rank.
 */
data class RankUserInfo(
    val rank: Int,
    val userId: String,
    val nickname: String,
    val headPicUrl: String,
    val listenSeconds: Long
)

class RankViewModel : BaseViewModel() {

    val rankList = MutableLiveData<List<RankUserInfo>>()

    /**
     * The signed-in user, for the own row under the rank; not set when nobody is signed in.
     */
    val userInfo = MutableLiveData<UserInfo>()

    fun fetchRankList() {
        loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
        launch({
            // The server sends each entry as a JSON object, which arrives here as a map.
            val list = RetrofitClient.API_SERVICE.getRankList().apiData().list.orEmpty()
                .filterIsInstance<Map<*, *>>()
                .mapIndexed { index, item ->
                    RankUserInfo(
                        (item["rank"] as? Number)?.toInt() ?: (index + 1),
                        item["userId"] as? String ?: "",
                        item["nickName"] as? String ?: "",
                        item["avatar"] as? String ?: "",
                        (item["playTime"] as? Number)?.toLong() ?: 0L
                    )
                }
            rankList.value = list
            loadContentStatus.value = if (list.isEmpty()) LoadContentStatus.EMPTY else LoadContentStatus.SUCCESS
            if (isLogin()) {
                fetchUserInfo()
            }
        }, {
            loadContentStatus.value = LoadContentStatus.ERROR
        }, showErrorToast = false)
    }

    private fun fetchUserInfo() {
        launch(block = {
            userInfo.value = RetrofitClient.API_SERVICE.getUserInfo().apiData().mapper()
        }, showErrorToast = false)
    }
}
