package com.example.sadas.ui.message_center

import androidx.lifecycle.MutableLiveData
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.example.sadas.base.BaseViewModel
import com.example.sadas.entity.MessageInfo
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.utils.READ_NEWEST_MESSAGE_ID_KEY
import com.example.sadas.utils.UnreadMessageHelper
import com.example.sadas.utils.mapper
import com.example.sadas.utils.putSpValue

class MessageCenterViewModel : BaseViewModel() {

    val loadMoreStatus = MutableLiveData<LoadMoreStatus>()

    private var currentPageIndex = 1

    val messageFirstPageData = MutableLiveData<List<MessageInfo>>()
    val messageMorePageData = MutableLiveData<List<MessageInfo>>()

    /**
     * The first page starts with the newest message; showing it marks that one read, which clears
     * the unread dot.
     */
    fun fetchMessageFirstPageData() {
        launch({
            loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
            val pagingApiData = apiService.getMessageList(1).apiData()
            val messageList = pagingApiData.records?.map { it.mapper() } ?: emptyList()
            if (messageList.isEmpty()) {
                loadContentStatus.value = LoadContentStatus.EMPTY
                return@launch
            }
            putSpValue(READ_NEWEST_MESSAGE_ID_KEY, messageList.first().id)
            UnreadMessageHelper.updateUnreadMessageState()
            messageFirstPageData.value = messageList
            loadContentStatus.value = LoadContentStatus.SUCCESS
            currentPageIndex = 1
            loadMoreStatus.value =
                if ((pagingApiData.total ?: 0) / 10 == 0) LoadMoreStatus.End else LoadMoreStatus.Complete
        }, {
            loadContentStatus.value = LoadContentStatus.ERROR
        }, showErrorToast = false)
    }

    fun fetchMessageMorePageData() {
        launch({
            val loadPageIndex = currentPageIndex + 1
            val pagingApiData = apiService.getMessageList(loadPageIndex).apiData()
            val messageList = pagingApiData.records?.map { it.mapper() } ?: emptyList()
            if (messageList.isEmpty()) {
                loadMoreStatus.value = LoadMoreStatus.End
                return@launch
            }
            messageMorePageData.value = messageList
            currentPageIndex = loadPageIndex
            loadMoreStatus.value =
                if ((pagingApiData.total ?: 0) / 10 == currentPageIndex - 1) LoadMoreStatus.End else LoadMoreStatus.Complete
        }, {
            loadMoreStatus.value = LoadMoreStatus.Fail
        })
    }
}
