package com.example.sadas.ui.message_center

import com.example.sadas.api.domain.MessageApiData
import com.example.sadas.base.PagedListViewModel
import com.example.sadas.entity.MessageInfo
import com.example.sadas.utils.READ_NEWEST_MESSAGE_ID_KEY
import com.example.sadas.utils.UnreadMessageHelper
import com.example.sadas.utils.mapper
import com.example.sadas.utils.putSpValue

class MessageCenterViewModel : PagedListViewModel<MessageApiData, MessageInfo>() {

    override suspend fun fetchPage(pageIndex: Int) = apiService.getMessageList(pageIndex).apiData()

    override fun map(record: MessageApiData) = record.mapper()

    /**
     * The first page starts with the newest message; showing it marks that one read, which clears
     * the unread dot.
     */
    override fun onFirstPage(list: List<MessageInfo>) {
        putSpValue(READ_NEWEST_MESSAGE_ID_KEY, list.first().id)
        UnreadMessageHelper.updateUnreadMessageState()
    }
}
