package com.example.sadas.ui.recommend

import androidx.lifecycle.MutableLiveData
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.example.sadas.api.RetrofitClient
import com.example.sadas.base.BaseViewModel
import com.example.sadas.brvah.provider.TemplateMediaBanner
import com.example.sadas.brvah.provider.TemplateMediaStaggered
import com.example.sadas.brvah.provider.TemplateMediaType
import com.example.sadas.brvah.provider.TemplateTopRank
import com.example.sadas.brvah.provider.TemplateTopRankList
import com.example.sadas.entity.MediaTypeInfo
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.store.enableShortVideoModule
import com.example.sadas.utils.mapper
import kotlin.math.min

class RecommendViewModel : BaseViewModel() {

    val refreshStatus: MutableLiveData<Boolean> = MutableLiveData()
    val recommendTemplateListData: MutableLiveData<List<MultiItemEntity>> = MutableLiveData()
    val moreStaggeredRecommendListData: MutableLiveData<List<MultiItemEntity>> = MutableLiveData()
    val loadMoreStatus: MutableLiveData<LoadMoreStatus> = MutableLiveData()

    private var currentPageIndex = 1

    /**
     * Loads the templates, the type row, the top rank row and the first waterfall page together;
     * the list is published only once all four have arrived.
     */
    fun fetchTemplateList(isRefresh: Boolean) {
        if (isRefresh) {
            refreshStatus.value = true
        } else {
            loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
        }
        launch({
            val templateRequestAsync = async { RetrofitClient.API_SERVICE.getRecommendDataList() }
            val mediaTypeRequestAsync = async { RetrofitClient.API_SERVICE.getMediaTypeList() }
            val topRankRequestAsync = async { RetrofitClient.API_SERVICE.getMediaTopRankList() }
            val staggeredRequestAsync = async { RetrofitClient.API_SERVICE.getStaggeredRecommendDataList(1) }

            // Templates the mapper cannot convert are dropped.
            val templateList = templateRequestAsync.await().apiData().mapNotNull { it.mapper() }.toMutableList()

            // 金刚区: the reserved entries come first (发现, 排行榜, 短视频) and RecommendFragment
            // handles their taps; MediaTypeProvider gives them their own label and icon.
            val typeList = mutableListOf(MediaTypeInfo("-10021", "", ""), MediaTypeInfo("-10022", "", ""))
            if (enableShortVideoModule) {
                typeList.add(MediaTypeInfo("-10023", "", ""))
            }
            typeList.addAll(mediaTypeRequestAsync.await().apiData().map { it.mapper() })
            // The type row goes right below the banner.
            val bannerCount = templateList.takeWhile { it is TemplateMediaBanner }.size
            templateList.add(bannerCount, TemplateMediaType(typeList))

            // 排行榜: one group per template; it follows the first template after the type row.
            val topRankList = topRankRequestAsync.await().apiData()
                .filter { !it.dataList.isNullOrEmpty() }
                .map { TemplateTopRank(it.templateName ?: "", it.dataList!!.map { media -> media.mapper() }) }
            if (topRankList.isNotEmpty()) {
                templateList.add(min(bannerCount + 2, templateList.size), TemplateTopRankList(topRankList))
            }

            // The first waterfall page ends the list, so a refresh replaces it together with the
            // templates.
            val pagingApiData = staggeredRequestAsync.await().apiData()
            pagingApiData.records?.forEachIndexed { index, api ->
                templateList.add(TemplateMediaStaggered(api.mapper(), index))
            }
            currentPageIndex = 1

            recommendTemplateListData.value = templateList
            // A total under 10 means the first page is the only one.
            loadMoreStatus.value =
                if ((pagingApiData.total ?: 0) / 10 == 0) LoadMoreStatus.End else LoadMoreStatus.Complete
            if (isRefresh) {
                refreshStatus.value = false
            } else {
                loadContentStatus.value = LoadContentStatus.SUCCESS
            }
        }, {
            // A failed first load shows the error page through launch; a refresh only stops.
            if (isRefresh) {
                refreshStatus.value = false
            }
        }, isRefresh = isRefresh)
    }

    fun fetchMoreStaggeredRecommendDataList() {
        launch({
            // The index advances only after a non-empty page, so a failure asks for the same page
            // again.
            val loadPageIndex = currentPageIndex + 1
            val pagingApiData = RetrofitClient.API_SERVICE.getStaggeredRecommendDataList(loadPageIndex).apiData()
            val result = pagingApiData.records?.mapIndexed { index, api ->
                TemplateMediaStaggered(api.mapper(), currentPageIndex * 10 + index)
            } ?: listOf()
            if (result.isEmpty()) {
                loadMoreStatus.value = LoadMoreStatus.End
                return@launch
            }
            moreStaggeredRecommendListData.value = result
            currentPageIndex = loadPageIndex
            // Pages hold 10 items, so total/10 is the last full page index.
            loadMoreStatus.value =
                if ((pagingApiData.total ?: 0) / 10 == loadPageIndex - 1) LoadMoreStatus.End else LoadMoreStatus.Complete
        }, {
            loadMoreStatus.value = LoadMoreStatus.Fail
        }, showErrorToast = false)
    }
}
