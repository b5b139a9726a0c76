package com.example.sadas.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.example.sadas.api.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * There is an unread message when the newest message's id differs from the one stored under
 * READ_NEWEST_MESSAGE_ID_KEY (written when the message list is read).
 */
object UnreadMessageHelper {
    private val unreadMessage = MutableLiveData<Boolean>()

    val haveUnreadMessage: LiveData<Boolean> = unreadMessage

    fun updateUnreadMessageState() {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val newestId = RetrofitClient.API_SERVICE.getNewestMessage().apiData().records?.firstOrNull()?.id
                unreadMessage.value = !newestId.isNullOrEmpty() && newestId != getSpValue(READ_NEWEST_MESSAGE_ID_KEY, "")
            } catch (e: Exception) {
                LogHelper.e("UnreadMessageHelper", e.toString())
            }
        }
    }
}
