/*
 * Reads and writes app settings in one private SharedPreferences file and defines the keys used
 * with it. The stored type is picked from the runtime type of the default or the value passed in,
 * so a key must always be read with a default of the same type it was written with.
 */
package com.example.sadas.utils

import android.content.Context
import com.example.sadas.SadaApplication

/**
 * 是否已经同意了隐私政策和用户协议的key
 */
const val AGREE_PRIVACY_POLICY_KEY = "agree_privacy_policy_key"

/**
 * 引导是否展示过的前缀Key
 */
const val GUIDE_DISPLAY_PREFIX_KEY = "guide_display_prefix_key"

/**
 * 已经读取过的最新的消息id
 */
const val READ_NEWEST_MESSAGE_ID_KEY = "read_newest_message_id_key"

/**
 * 播放完后是否停止的Key
 */
const val STOP_WHEN_PLAY_END_KEY = "stop_when_play_end_key"

const val CHOOSE_USER_INFO_DISPLAY_KEY = "choose_user_info_display_key"

/**
 * These keys share the file with those above, so every key name must stay unique.
 */
const val USER_TOKEN_KEY = "user_token_key"
const val USER_ID_KEY = "user_id_key"
const val USER_LANGUAGE_KEY = "user_language_key"
const val J_PUSH_REGISTRATION_ID_KEY = "j_push_registration_id_key"
const val DEVICE_ID_KEY = "device_id_key"

/**
 * Renaming this file leaves all earlier saved values behind in the old file.
 */
private const val SP_SADA = "sp_sada"

/**
 * A null default matches no branch and throws. Reading a key with a default of another type, such
 * as getSpValue(USER_ID_KEY, 0) after a Long was stored, makes SharedPreferences throw
 * ClassCastException.
 */
fun <T> getSpValue(key: String, defaultVal: T): T {
    val sp = SadaApplication.application
        .getSharedPreferences(SP_SADA, Context.MODE_PRIVATE)
    return when (defaultVal) {
        is Boolean -> sp.getBoolean(key, defaultVal)
        is String -> sp.getString(key, defaultVal)
        is Int -> sp.getInt(key, defaultVal)
        is Long -> sp.getLong(key, defaultVal)
        is Float -> sp.getFloat(key, defaultVal)
        //noinspection unchecked
        is Set<*> -> sp.getStringSet(key, defaultVal as Set<String>)
        else -> throw IllegalArgumentException("Unrecognized default value $defaultVal")
    } as T
}

/**
 * A null value throws, so keys cannot be cleared through this function.
 */
fun <T> putSpValue(key: String, value: T) {
    val sp = SadaApplication.application
        .getSharedPreferences(SP_SADA, Context.MODE_PRIVATE).edit()
    when (value) {
        is Boolean -> sp.putBoolean(key, value)
        is String -> sp.putString(key, value)
        is Int -> sp.putInt(key, value)
        is Long -> sp.putLong(key, value)
        is Float -> sp.putFloat(key, value)
        //noinspection unchecked
        is Set<*> -> sp.putStringSet(key, value as Set<String>)
        else -> throw UnsupportedOperationException("Unrecognized value $value")
    }
    // apply updates the in-memory map at once and writes to disk later, so a following getSpValue
    // already sees the value.
    sp.apply()
}
