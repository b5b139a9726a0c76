/*
 * Fetches the media types and maps each one to MediaTypeInfo, setting the page state to loading
 * and then to empty, success or error. mediaTypeList is set only for a non-empty list, which
 * MediaTypeActivity relies on when it takes the first type.
 */
package com.example.sadas.ui.media_type

import androidx.lifecycle.MutableLiveData
import com.example.sadas.api.RetrofitClient
import com.example.sadas.base.BaseViewModel
import com.example.sadas.entity.MediaTypeInfo
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.utils.mapper

class MediaTypeViewModel : BaseViewModel() {

    val mediaTypeList = MutableLiveData<List<MediaTypeInfo>>()

    fun fetchMediaTypeList() {
        loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
        launch({
            val typeList = RetrofitClient.API_SERVICE.getMediaTypeList().apiData().map { it.mapper() }
            if (typeList.isEmpty()) {
                loadContentStatus.value = LoadContentStatus.EMPTY
                return@launch
            }
            mediaTypeList.value = typeList
            loadContentStatus.value = LoadContentStatus.SUCCESS
        }, {
            loadContentStatus.value = LoadContentStatus.ERROR
        }, showErrorToast = false)
    }
}
