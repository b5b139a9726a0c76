/*
 * Binds a phone after its SMS code. On success it posts BIND_PHONE_SUCCESS on the bus before
 * setting bindSuccess, so other screens hear of the new phone before this page closes.
 */
package com.example.sadas.ui.bind_phone

import androidx.lifecycle.MutableLiveData
import com.example.sadas.ui.login.VerifyCodeViewModel
import com.example.sadas.utils.BIND_PHONE_SUCCESS
import com.example.sadas.utils.Bus

class BindPhoneViewModel : VerifyCodeViewModel() {

    val bindSuccess = MutableLiveData<Boolean>()

    fun fetchBindPhone(phone: String, verifyCode: String) {
        launch({
            apiService.bindPhone(phone, verifyCode).apiData()
            Bus.post(BIND_PHONE_SUCCESS, true)
            bindSuccess.value = true
        })
    }
}
