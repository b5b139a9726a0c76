/*
 * Keeps the login session in shared preferences, and its getters read the store on every access.
 * saveLoginStore and clearLoginStore write the values, post USER_LOGIN_STATE_CHANGED and update
 * both analytics SDKs.
 */
package com.example.sadas.store

import com.bytedance.applog.AppLog
import com.example.sadas.api.domain.LoginResultApiData
import com.example.sadas.utils.Bus
import com.example.sadas.utils.USER_ID_KEY
import com.example.sadas.utils.USER_LANGUAGE_KEY
import com.example.sadas.utils.USER_LOGIN_STATE_CHANGED
import com.example.sadas.utils.USER_TOKEN_KEY
import com.example.sadas.utils.getSpValue
import com.example.sadas.utils.putSpValue
import com.umeng.analytics.MobclickAgent

/**
 * Login means a non-empty token; clearLoginStore stores an empty one.
 */
fun isLogin(): Boolean = getSpValue(USER_TOKEN_KEY, "").isNotEmpty()

val userToken: String
    get() = getSpValue(USER_TOKEN_KEY, "")

/**
 * Gives -1 if no id was ever saved, but an empty string after logout.
 */
val userId: String
    get() = getSpValue(USER_ID_KEY, "-1")

/**
 * The default follows enableShortVideoModule when read, so an unsaved language changes with that
 * flag.
 */
val userLanguage: String
    get() = getSpValue(USER_LANGUAGE_KEY, if (enableShortVideoModule) "uy" else "zh")

fun saveLoginStore(loginResultApiData: LoginResultApiData) {
    loginResultApiData.run {
        putSpValue(USER_TOKEN_KEY, token)
        putSpValue(USER_ID_KEY, sadaUserId)
        // Posted after both values are stored, so listeners read the new session.
        Bus.post(USER_LOGIN_STATE_CHANGED, true)
        MobclickAgent.onProfileSignIn(loginResultApiData.sadaUserId)
        AppLog.setUserUniqueID(loginResultApiData.sadaUserId)
    }
}

fun clearLoginStore() {
    putSpValue(USER_TOKEN_KEY, "")
    putSpValue(USER_ID_KEY, "")
    Bus.post(USER_LOGIN_STATE_CHANGED, false)
    MobclickAgent.onProfileSignOff()
    AppLog.setUserUniqueID(null)
}

var enableCommentModule = false

var enableShortVideoModule = false

var ifFetchShortVideoEnableState = false
