/*
 * Gathers what the buy sheet for one short video needs, the VIP packages and the per-episode
 * price, and reports loading, success or error through the page state.
 */
package com.example.sadas.dialog

import androidx.lifecycle.MutableLiveData
import com.example.sadas.api.RetrofitClient
import com.example.sadas.entity.ShortVideoBuyInfo
import com.example.sadas.entity.VipPackageInfo
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.utils.mapper
import com.example.sadas.viewmodel.OrderViewModel

class BuyVipOrVideoSubEpisodeMediaViewModel : OrderViewModel() {
    val vipPackageList = MutableLiveData<List<VipPackageInfo>>()
    val videoBuyInfo = MutableLiveData<ShortVideoBuyInfo>()

    fun fetchBuyInfoList(videoId: String) {
        // Set before launching so the page shows loading at once; the error lambda turns it into
        // ERROR.
        loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
        launch({
            // "2" is the short video VIP package type; both requests run at the same time.
            val vipPackageListResponseDeferred =
                async { RetrofitClient.API_SERVICE.getVipPackageList("2") }
            val videoBuyInfoResponseDeferred =
                async { RetrofitClient.API_SERVICE.getShortVideoBuyInfo(videoId) }
            // Keeps at most the first two packages. If either request fails, the block stops and
            // neither value is published.
            val filterVipPackageList = vipPackageListResponseDeferred.await().apiData()
                .map { it.mapper() }
                .take(2)
            // The price is published before the packages, whose observer reads it.
            videoBuyInfo.value = videoBuyInfoResponseDeferred.await().apiData().mapper()
            vipPackageList.value = filterVipPackageList
            loadContentStatus.value = LoadContentStatus.SUCCESS
        }, {
            loadContentStatus.value = LoadContentStatus.ERROR
        })
    }
}
