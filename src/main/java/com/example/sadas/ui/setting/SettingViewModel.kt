/*
 * Loads the user profile, checks for an app update and binds a WeChat account through
 * RetrofitClient, each inside BaseViewModel's launch block. Profile and update results are mapped
 * and published to LiveData for the screen to observe, while the bind result is broadcast over Bus
 * instead.
 */
package com.example.sadas.ui.setting

import androidx.lifecycle.MutableLiveData

import com.example.sadas.api.RetrofitClient
import com.example.sadas.base.BaseViewModel
import com.example.sadas.entity.AppVersionUpdateInfo
import com.example.sadas.entity.UserInfo
import com.example.sadas.utils.BIND_WECHAT_SUCCESS
import com.example.sadas.utils.Bus
import com.example.sadas.utils.mapper

class SettingViewModel : BaseViewModel() {

    val userInfo = MutableLiveData<UserInfo>() // 申请用户信息

    fun fetchUserInfo() {
        launch({
            userInfo.value =
                RetrofitClient.API_SERVICE.getUserInfo().apiData().mapper()
        })
    }

    val appVersionUpdateInfo =
        MutableLiveData<AppVersionUpdateInfo>() // 检查app版本判断是否升级

    /**
     * The update check passes showErrorToast = false, so a failed check is not surfaced to the
     * user the way the other two requests are.
     */
    fun fetchCheckAppVersion() {
        launch({
            appVersionUpdateInfo.value =
                RetrofitClient.API_SERVICE.checkAppVersion("20240307").apiData().mapper()
        }, showErrorToast = false)
    }

    fun fetchBindWeChat(code: String) {
        launch({
            RetrofitClient.API_SERVICE.bindWeChat(code).apiData()
            // The post comes after apiData in the same block, so it runs only when the bind call
            // returns without throwing.
            Bus.post(BIND_WECHAT_SUCCESS, true)
        })
    }

}
