/*
 * Sends the new phone, its code and the old phone's code in one call. Only on success does it post
 * on the bus and set changeSuccess, which closes the page.
 */
package com.example.sadas.ui.change_bind_phone

import androidx.lifecycle.MutableLiveData
import com.example.sadas.ui.login.VerifyCodeViewModel
import com.example.sadas.utils.BIND_PHONE_SUCCESS
import com.example.sadas.utils.Bus

class ChangeBindPhoneViewModel : VerifyCodeViewModel() {

    val changeSuccess = MutableLiveData<Boolean>()

    fun fetchModifyPhoneNumber(newPhone: String, newPhoneVerifyCode: String, oldPhoneVerifyCode: String) {
        launch({
            apiService.modifyPhoneNumber(newPhone, newPhoneVerifyCode, oldPhoneVerifyCode).apiData()
            // The bound phone changed, so its readers refetch as after a first bind.
            Bus.post(BIND_PHONE_SUCCESS, true)
            changeSuccess.value = true
        })
    }
}
