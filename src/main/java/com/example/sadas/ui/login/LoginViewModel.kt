/*
 * Logs in either with a phone number and verify code or with a WeChat code. Each path saves the
 * returned login data with saveLoginStore and only then sets loginSuccess, so observers see
 * success after the data is stored.
 */
package com.example.sadas.ui.login

import androidx.lifecycle.MutableLiveData
import com.example.sadas.store.saveLoginStore

class LoginViewModel : VerifyCodeViewModel() {

    val loginSuccess = MutableLiveData<Boolean>()

    fun fetchVerifyCodeLogin(phone: String, verifyCode: String) {
        launch({
            saveLoginStore(
                apiService.verifyCodeLogin(buildJsonRequestBody(mapOf("phone" to phone, "code" to verifyCode))).apiData()
            )
            loginSuccess.value = true
        })
    }

    /**
     * [code] is the authorization code WeChat handed to WXEntryActivity.
     */
    fun fetchWechatLogin(code: String) {
        launch({
            saveLoginStore(apiService.wechatLogin(code).apiData())
            loginSuccess.value = true
        })
    }
}
