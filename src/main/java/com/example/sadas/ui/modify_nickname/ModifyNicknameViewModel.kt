/*
 * Sends only a new nickname to the server, then announces the change on Bus and flags success to
 * the observing page.
 */
package com.example.sadas.ui.modify_nickname

import androidx.lifecycle.MutableLiveData
import com.example.sadas.base.BaseViewModel
import com.example.sadas.utils.Bus
import com.example.sadas.utils.USER_INFO_UPDATE

class ModifyNicknameViewModel : BaseViewModel() {

    val modifySuccess = MutableLiveData<Boolean>()

    /**
     * Only the nickname changes; the avatar is left out.
     */
    fun fetchModifyNickname(nickname: String) {
        launch({
            apiService.modifyUserInfo(null, nickname).apiData()
            // The bus post comes before the flag, so other screens hear of the change before this
            // page sees success.
            Bus.post(USER_INFO_UPDATE, true)
            modifySuccess.value = true
        })
    }
}
