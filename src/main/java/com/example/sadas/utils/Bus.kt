package com.example.sadas.utils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.jeremyliao.liveeventbus.LiveEventBus
import com.jeremyliao.liveeventbus.core.Observable

//用户登录态改变的消息
const val USER_LOGIN_STATE_CHANGED = "user_login_state_changed"

//更新用户信息的消息
const val USER_INFO_UPDATE = "user_info_update"

//微信登录的access token
const val WX_LOGIN_ACCESS_TOKEN = "wx_login_access_token"
//微信绑定的access token
const val WX_BIND_ACCESS_TOKEN = "wx_bind_access_token"

//绑定手机号码成功
const val BIND_PHONE_SUCCESS = "bind_phone_success"

//绑定微信成功
const val BIND_WECHAT_SUCCESS = "bind_wechat_success"

//切换到短视频界面的消息
const val SWITCH_TO_HOME_SHORT_VIDEO_TAB = "switch_to_home_short_video_tab"

//切换到视频发现界面的消息
const val SWITCH_TO_HOME_FOUND_TAB = "switch_to_home_found_tab"

//切换到VIP界面的消息
const val SWITCH_TO_VIP_TAB = "switch_to_vip_tab"

//收藏视频成功
const val MEDIA_COLLECT_SUCCESS = "media_collect_success"

//取消收藏视频成功
const val MEDIA_UN_COLLECT_SUCCESS = "media_un_collect_success"

//切换播放媒体的消息
const val SWITCH_MEDIA_TO_PLAY = "switch_media_to_play"

//短视频解锁状态重置的消息
const val SHORT_VIDEO_UNLOCK_STATE_RESET = "short_video_unlock_state_reset"

//打开开通VIP或者解锁分集的弹框
const val OPEN_BUY_VIP_OR_SUB_EPISODE_MEDIA_DIALOG = "open_buy_vip_or_sub_episode_media_dialog"

//Banner颜色改变的消息
const val BANNER_COLOR_CHANGE = "banner_color_change"

//视频播放次数增加的消息
const val MEDIA_PLAY_COUNT_ADDED = "media_play_count_added"

//视频分集喜欢成功的消息
const val MEDIA_SUB_EPISODE_LIKE_SUCCESS = "media_sub_episode_like_success"

//视频分集不喜欢成功的消息
const val MEDIA_SUB_EPISODE_DISLIKE_SUCCESS = "media_sub_episode_dislike_success"

//发布评论成功的消息
const val PUBLISH_COMMENT_SUCCESS = "publish_comment_success"

//获取推荐视频的第一个ID的消息
const val GET_FIRST_RECOMMEND_MEDIA_ID = "get_first_recommend_media_id"

//支付成功的消息
const val SADA_PAY_SUCCESS = "sada_pay_success"

//支付取消的消息
const val SADA_PAY_CANCEL = "sada_pay_cancel"

//支付失败的消息
const val SADA_PAY_FAILED = "sada_pay_failed"

//DAILY分享喜欢成功
const val DAILY_SHARE_LIKE_SUCCESS = "daily_share_like_success"

//DAILY分享不喜欢成功
const val DAILY_SHARE_DISLIKE_SUCCESS = "daily_share_dislike_success"

/**
 * Message bus over LiveEventBus: a key is one channel whichever of these forms or LiveEventBus
 * itself posts or observes it. Observers with an owner stop with the owner's lifecycle.
 */
object Bus {
    fun <T> post(key: String, value: T) {
        LiveEventBus.get<T>(key).post(value)
    }

    fun <T> with(key: String): Observable<T> = LiveEventBus.get(key)

    fun <T> observe(key: String): Observable<T> = with(key)

    fun <T> observe(key: String, owner: LifecycleOwner, action: (T) -> Unit) {
        with<T>(key).observe(owner, Observer { action(it) })
    }

    /**
     * Without an owner the observer stays registered for the life of the process.
     */
    fun <T> observe(key: String, action: (T) -> Unit) {
        with<T>(key).observeForever { action(it) }
    }

    fun observeUserLoginState(owner: LifecycleOwner, action: (Boolean) -> Unit) =
        observe(USER_LOGIN_STATE_CHANGED, owner, action)

    fun observeWeChatBind(owner: LifecycleOwner, action: (String) -> Unit) =
        observe(WX_BIND_ACCESS_TOKEN, owner, action)

    fun observeBindWeChatSuccess(owner: LifecycleOwner, action: (Boolean) -> Unit) =
        observe(BIND_WECHAT_SUCCESS, owner, action)

    fun observeBindPhoneSuccess(owner: LifecycleOwner, action: (Boolean) -> Unit) =
        observe(BIND_PHONE_SUCCESS, owner, action)
}
