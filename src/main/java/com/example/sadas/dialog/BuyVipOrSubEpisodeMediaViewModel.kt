/*
 * Loads what a purchase dialog needs for one sub-episode: VIP packages and the sub-episode's buy
 * info are requested together, mapped and posted to LiveData, while loadContentStatus tracks
 * loading, success or error.
 */
package com.example.sadas.dialog

import androidx.lifecycle.MutableLiveData

import com.example.sadas.api.RetrofitClient
import com.example.sadas.entity.SubEpisodeMediaBuyInfo
import com.example.sadas.entity.VipPackageInfo
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.utils.mapper
import com.example.sadas.viewmodel.OrderViewModel

class BuyVipOrSubEpisodeMediaViewModel : OrderViewModel() {
    val vipPackageList = MutableLiveData<List<VipPackageInfo>>()
    val subEpisodeMediaBuyInfo = MutableLiveData<SubEpisodeMediaBuyInfo>()

    fun fetchBuyInfoList(subEpisodeId: String) {
        loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
        launch({
            // Both requests start before either is awaited, so the two network calls overlap
            // instead of running one after the other.
            val vipPackageListResponseDeferred =
                async { RetrofitClient.API_SERVICE.getVipPackageList("1") }
            val subEpisodeMediaBuyInfoResponseDeferred =
                async { RetrofitClient.API_SERVICE.getSubEpisodeMediaBuyInfo(subEpisodeId) }
            val filterVipPackageList = mutableListOf<VipPackageInfo>()
            vipPackageListResponseDeferred.await()
                .apiData()
                .map { it.mapper() }
                .also { list ->
                    // keep at most the first two packages
                    for (i in 0 until 2) {
                        // getOrNull skips missing indices, so a response with one package yields
                        // one entry and an empty response yields an empty list.
                        list.getOrNull(i)?.let {
                            filterVipPackageList.add(it)
                        }
                    }
                }
            subEpisodeMediaBuyInfo.value =
                subEpisodeMediaBuyInfoResponseDeferred.await().apiData().mapper()

            // The package list and SUCCESS are posted only after both awaits have returned, so
            // observers never see SUCCESS with one half missing.
            vipPackageList.value = filterVipPackageList
            loadContentStatus.value = LoadContentStatus.SUCCESS
        }, {
            loadContentStatus.value = LoadContentStatus.ERROR
        })
    }
}
