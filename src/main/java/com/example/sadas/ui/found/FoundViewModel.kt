/*
 * Builds the discovery page data by requesting the template list and the category list at the same
 * time. It maps the templates to list items and puts a category-grid item at the front. The result
 * is published through LiveData. isRefresh decides whether refreshStatus or the inherited
 * loadContentStatus reports progress.
 */
package com.example.sadas.ui.found

import androidx.lifecycle.MutableLiveData
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.example.sadas.R
import com.example.sadas.SadaActivityManager
import com.example.sadas.base.BaseViewModel
import com.example.sadas.brvah.provider.TemplateMediaType
import com.example.sadas.entity.MediaTypeInfo
import com.example.sadas.ext.getStringCompat
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.store.enableShortVideoModule
import com.example.sadas.utils.mapper

class FoundViewModel : BaseViewModel() {

    /**
     * true while a pull refresh runs, false once it ends, whether it succeeded or failed.
     */
    val refreshStatus: MutableLiveData<Boolean> = MutableLiveData()
    val foundTemplateListData: MutableLiveData<List<MultiItemEntity>> = MutableLiveData()
    val loadMoreStatus: MutableLiveData<LoadMoreStatus> = MutableLiveData()

    fun fetchFoundTemplateList(isRefresh: Boolean) {
        if (isRefresh) {
            refreshStatus.value = true
        } else {
            loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
        }
        // The error block only resets the refresh flag; isRefresh is also passed on to launch.
        launch({
            // 1- 请求专题数据
            val templateRequestAsync = async { apiService.getMediaFoundList() }
            // 2- 请求分类数据
            val mediaTypeRequestAsync = async { apiService.getMediaTypeList() }

            // 获取模板数据列表
            val templateList = templateRequestAsync.await().apiData()
            val mediaTemplateList = mutableListOf<MultiItemEntity>().apply {
                addAll(
                    templateList.mapNotNull { templateApiData ->
                        templateApiData.mapper()
                    }
                )
            }

            // The "-1" all-content entry always comes first.
            val typeList =
                mutableListOf(MediaTypeInfo("-1", SadaActivityManager.topActivity.getStringCompat(R.string.all_content_text), "", false))
            // 短视频模块开启
            if (enableShortVideoModule) {
                typeList.add(
                    MediaTypeInfo("-2", SadaActivityManager.topActivity.getStringCompat(R.string.short_video_text), "", false)
                )
            }
            val mediaTypesList = mediaTypeRequestAsync.await().apiData()

            (0 until if (enableShortVideoModule) 10 else 11).forEach {
                // getOrNull allows fewer types than the cap, so the grid can be shorter.
                mediaTypesList.getOrNull(it)?.let { mediaTypeInfoApiData ->
                    typeList.add(mediaTypeInfoApiData.mapper())
                }
            }

            // Index 0 places the category grid above every template section.
            mediaTemplateList.add(
                0,
                TemplateMediaType(
                    typeList
                )
            )

            foundTemplateListData.value = mediaTemplateList
            loadMoreStatus.value = LoadMoreStatus.End
            if (isRefresh) {
                refreshStatus.value = false
            } else {
                loadContentStatus.value = LoadContentStatus.SUCCESS
            }
        }, {
            if (isRefresh) {
                refreshStatus.value = false
            }
        }, isRefresh = isRefresh)
    }

}
