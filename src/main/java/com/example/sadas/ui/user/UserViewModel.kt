/*
 * Holds user-screen state as LiveData and fills it from API calls run through the launch helper.
 * That state covers the user profile, two VIP package offers, whether the rank list is long enough
 * to show, and a paged staggered recommendation feed. The feed shares currentPageIndex: the
 * first-page fetch resets it to 1, and each more-page fetch requests the next page and advances it
 * only after a non-empty result. Changing the head picture uploads the file, saves the returned
 * URL into the profile, then broadcasts a user-info update on the bus.
 */
package com.example.sadas.ui.user

import androidx.lifecycle.MutableLiveData
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.example.sadas.R
import com.example.sadas.SadaActivityManager
import com.example.sadas.api.ProgressRequestBody
import com.example.sadas.api.RetrofitClient
import com.example.sadas.brvah.provider.TemplateMediaStaggered
import com.example.sadas.entity.UserInfo
import com.example.sadas.entity.VipPackageInfo
import com.example.sadas.ext.showToast
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.utils.Bus
import com.example.sadas.utils.LogHelper
import com.example.sadas.utils.USER_INFO_UPDATE
import com.example.sadas.utils.mapper
import com.example.sadas.viewmodel.OrderViewModel
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

open class UserViewModel : OrderViewModel() {
    val userInfo by lazy {
        MutableLiveData<UserInfo>()
    }
    val needShowTopRank by lazy {
        MutableLiveData<Boolean>()
    }

    val soundBookVipPackageInfo: MutableLiveData<VipPackageInfo> by lazy { MutableLiveData() }
    val shortVideoVipPackageInfo: MutableLiveData<VipPackageInfo> by lazy { MutableLiveData() }

    val loadMoreStatus: MutableLiveData<LoadMoreStatus> by lazy { MutableLiveData() }
    /**
     * Last recommendation page loaded successfully; it is the base for the next request and for
     * item positions.
     */
    private var currentPageIndex = 1
    val recommendFirstPageData: MutableLiveData<MutableList<MultiItemEntity>> by lazy { MutableLiveData() }
    val recommendMorePageData: MutableLiveData<MutableList<MultiItemEntity>> by lazy { MutableLiveData() }

    fun fetchUserInfo() {
        launch {
            userInfo.value = RetrofitClient.API_SERVICE.getUserInfo().apiData().mapper()
        }
    }

    fun fetchSoundBookVipPackageInfo() {
        // The first mapped package becomes the value; an empty list throws IllegalStateException
        // instead of posting null.
        launch(block = {
            soundBookVipPackageInfo.value = RetrofitClient.API_SERVICE.getVipPackageList("1").apiData()
                .map { it.mapper() }
                .firstOrNull() ?: throw IllegalStateException()
        }, showErrorToast = false)
    }

    fun fetchShortVideoVipPackageInfo() {
        // Same as the sound-book fetch but for package type "2".
        launch(block = {
            shortVideoVipPackageInfo.value = RetrofitClient.API_SERVICE.getVipPackageList("2").apiData()
                .map { it.mapper() }
                .firstOrNull() ?: throw IllegalStateException()
        }, showErrorToast = false)
    }

    fun fetchNeedShowTopRank() {
        launch({
            // True only with at least 10 rank entries; a null list counts as 0.
            needShowTopRank.value = (RetrofitClient.API_SERVICE.getRankList().apiData().list?.size ?: 0) >= 10
        }, {
            // Any failure hides the rank section.
            needShowTopRank.value = false
        }, showErrorToast = false)
    }

    fun fetchFirstPageRecommendDataList() {
        launch({
            loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
            val pageIndex = 1
            // Page one items take their in-page index as position, starting at 0.
            RetrofitClient.API_SERVICE.getStaggeredRecommendDataList(pageIndex).apiData().let { pagingApiData ->
                val result = pagingApiData.records?.mapIndexed { index, api ->
                    TemplateMediaStaggered(api.mapper(), index)
                } ?: listOf()
                // An empty first page shows EMPTY and returns before the page index or load-more
                // status change.
                if (result.isEmpty()) {
                    loadContentStatus.value = LoadContentStatus.EMPTY
                    return@launch
                }
                recommendFirstPageData.value = result.toMutableList()
                loadContentStatus.value = LoadContentStatus.SUCCESS
                currentPageIndex = pageIndex
                // Integer division of total by 10: a total of 7 gives 0 and End, while 25 gives 2
                // and Complete.
                loadMoreStatus.value =
                    if ((pagingApiData.total ?: 0) / 10 == 0) LoadMoreStatus.End else LoadMoreStatus.Complete
            }
        }, {
            loadContentStatus.value = LoadContentStatus.ERROR
        }, showErrorToast = false)
    }

    fun fetchMorePageRecommendDataList() {
        launch({
            val loadPageIndex = currentPageIndex + 1
            // The index is still the old page here, so on page 2 the item at index 1 gets position
            // 1*10+1 = 11.
            RetrofitClient.API_SERVICE.getStaggeredRecommendDataList(loadPageIndex).apiData().let { pagingApiData ->
                val result = pagingApiData.records?.mapIndexed { index, api ->
                    TemplateMediaStaggered(api.mapper(), currentPageIndex * 10 + index)
                } ?: listOf()
                if (result.isEmpty()) {
                    loadMoreStatus.value = LoadMoreStatus.End
                    return@launch
                }
                recommendMorePageData.value = result.toMutableList()
                // Advanced only after data is posted, so an empty or failed page can be requested
                // again.
                currentPageIndex = loadPageIndex
                // End when total/10 equals the pages already before this one: for total 25, page 3
                // gives 2 == 2 and End. For total 20, page 2 gives Complete, and the empty page 3
                // then ends at the empty check.
                loadMoreStatus.value =
                    if ((pagingApiData.total ?: 0) / 10 == loadPageIndex - 1) LoadMoreStatus.End else LoadMoreStatus.Complete
            }
        }, {
            loadMoreStatus.value = LoadMoreStatus.Fail
        }, showErrorToast = false)
    }

    fun fetchModifyHeadPic(filePath: String) {
        launch {
            // One form part named "file" with file name head_pic, sent as raw octet-stream.
            val requestBody: RequestBody = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart(
                "file",
                "head_pic",
                File(filePath).asRequestBody("application/octet-stream".toMediaTypeOrNull())
            ).build()
            val progressRequestBody = ProgressRequestBody(requestBody) { }
            val url = RetrofitClient.API_SERVICE.uploadFile(progressRequestBody).apiData()
            LogHelper.d("UploadFile", "上传到服务器文件路径: $url")
            // The second argument is null, so only the head picture URL is passed.
            RetrofitClient.API_SERVICE.modifyUserInfo(url, null).apiData()
            // Tells bus listeners that the user info changed.
            Bus.post<Boolean>(USER_INFO_UPDATE, true)
            SadaActivityManager.topActivity?.showToast(R.string.modify_head_pic_success_text)
        }
    }
}
