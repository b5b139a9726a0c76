package com.example.sadas.ui.pay_record

import androidx.lifecycle.MutableLiveData
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.example.sadas.base.BaseViewModel
import com.example.sadas.entity.PayRecordInfo
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.utils.mapper

class PayRecordViewModel : BaseViewModel() {

    val loadMoreStatus = MutableLiveData<LoadMoreStatus>()

    private var currentPageIndex = 1

    val payRecordFirstPageData = MutableLiveData<List<PayRecordInfo>>()
    val payRecordMorePageData = MutableLiveData<List<PayRecordInfo>>()

    fun fetchPayRecordFirstPageData() {
        launch({
            loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
            val pagingApiData = apiService.getUserPayRecordList(1).apiData()
            val payRecordList = pagingApiData.records?.map { it.mapper() } ?: emptyList()
            if (payRecordList.isEmpty()) {
                loadContentStatus.value = LoadContentStatus.EMPTY
                return@launch
            }
            payRecordFirstPageData.value = payRecordList
            loadContentStatus.value = LoadContentStatus.SUCCESS
            currentPageIndex = 1
            loadMoreStatus.value =
                if ((pagingApiData.total ?: 0) / 10 == 0) LoadMoreStatus.End else LoadMoreStatus.Complete
        }, {
            loadContentStatus.value = LoadContentStatus.ERROR
        }, showErrorToast = false)
    }

    fun fetchPayRecordMorePageData() {
        launch({
            val loadPageIndex = currentPageIndex + 1
            val pagingApiData = apiService.getUserPayRecordList(loadPageIndex).apiData()
            val payRecordList = pagingApiData.records?.map { it.mapper() } ?: emptyList()
            if (payRecordList.isEmpty()) {
                loadMoreStatus.value = LoadMoreStatus.End
                return@launch
            }
            payRecordMorePageData.value = payRecordList
            currentPageIndex = loadPageIndex
            loadMoreStatus.value =
                if ((pagingApiData.total ?: 0) / 10 == currentPageIndex - 1) LoadMoreStatus.End else LoadMoreStatus.Complete
        }, {
            loadMoreStatus.value = LoadMoreStatus.Fail
        })
    }
}
