/*
 * Supplies poster URLs for the retention dialog. A non-empty list passed in is published
 * unchanged; otherwise the VIP type picks one of two API lists, whose posters are published
 * through payRetentionPosterList.
 */
package com.example.sadas.dialog

import androidx.lifecycle.MutableLiveData
import com.example.sadas.api.RetrofitClient
import com.example.sadas.base.BaseViewModel

class PayRetentionViewModel :BaseViewModel() {

    val payRetentionPosterList=MutableLiveData<List<String>>();

    fun fetchPayRetentionPosterList(posterList : List<String>?,activeVipType:String?){
        launch({
            if(!posterList.isNullOrEmpty()){
                payRetentionPosterList.value=posterList
                return@launch;
            }
            // Only "soundBook" picks hot media. Any other value, including null, picks short
            // videos.
            val response=when(activeVipType){
                "soundBook" ->{
                    RetrofitClient.API_SERVICE.getBestHotMedia()
                }
                else->{
                    RetrofitClient.API_SERVICE.getBestHotShortVideo()
                }
            }
            // Null posters become empty strings, which keeps their positions so the dialog hides
            // those slots.
            payRetentionPosterList.value=response.apiData().map { it.poster.orEmpty() }

        })
    }

}
