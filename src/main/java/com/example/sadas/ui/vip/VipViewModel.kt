/*
 * Loads the VIP package list for one kind of VIP and reports progress through loadContentStatus:
 * it sets loading first, then EMPTY, or SUCCESS after filling vipPackageList, or ERROR from the
 * second block given to launch.
 */
package com.example.sadas.ui.vip

import androidx.lifecycle.MutableLiveData

import com.example.sadas.api.RetrofitClient
import com.example.sadas.entity.VipPackageInfo
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.utils.mapper
import com.example.sadas.viewmodel.OrderViewModel

class VipViewModel: OrderViewModel() {

    val vipPackageList = MutableLiveData<List<VipPackageInfo>>()

    fun fetchVipPackageList(vipType: String) {
        loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
        launch(
            {
                // Only the exact string "soundBook" maps to "1"; every other vipType, including
                // unknown ones, requests "2".
                val payType = if (vipType == "soundBook") "1" else "2"
                val response = RetrofitClient.API_SERVICE.getVipPackageList(payType).apiData()
                val vipPackageMapperList = response.map { it.mapper() }
                // An empty mapped list ends the load as EMPTY, and vipPackageList keeps whatever
                // value it held before.
                if (vipPackageMapperList.isNullOrEmpty()) {
                    loadContentStatus.value = LoadContentStatus.EMPTY
                    return@launch
                }
                // The list is published before SUCCESS, so anything that reacts to SUCCESS can
                // already read the new data.
                vipPackageList.value = vipPackageMapperList
                loadContentStatus.value = LoadContentStatus.SUCCESS
            },
            {
                loadContentStatus.value = LoadContentStatus.ERROR
            }
        )
    }


}
