package com.example.sadas.store

import com.bytedance.applog.AppLog
import com.example.sadas.api.domain.LoginResultApiData
import com.example.sadas.utils.Bus
import com.example.sadas.utils.getSpValue
import com.example.sadas.utils.putSpValue
import com.umeng.analytics.MobclickAgent

/**
 * Logout stores an empty token, which reads as logged out.
 */
fun isLogin(): Boolean = getSpValue("user_token_key", "").isNotEmpty()

val userToken: String
    get() = getSpValue("user_token_key", "")

/**
 * "-1" appears only if the key was never written; logout leaves an empty string.
 */
val userId: String
    get() = getSpValue("user_id_key", "-1")

/**
 * The default is evaluated on each read, so it follows enableShortVideoModule's current value.
 */
val userLanguage: String
    get() = getSpValue("user_language_key", if (enableShortVideoModule) "uy" else "zh")

fun saveLoginStore(loginResultApiData: LoginResultApiData) {
    loginResultApiData.run {
        putSpValue("user_token_key", token)
        putSpValue("user_id_key", sadaUserId)
        // Stores are written before the post, so listeners already read the new login state.
        Bus.post("user_login_state_changed", true)
        MobclickAgent.onProfileSignIn(loginResultApiData.sadaUserId)
        AppLog.setUserUniqueID(loginResultApiData.sadaUserId)
    }
}

fun clearLoginStore() {
    putSpValue("user_token_key", "")
    putSpValue("user_id_key", "")
    Bus.post("user_login_state_changed", false)
    MobclickAgent.onProfileSignOff()
    AppLog.setUserUniqueID(null)
}

var enableCommentModule = false

var enableShortVideoModule = false

var ifFetchShortVideoEnableState = false
