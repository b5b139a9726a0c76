/*
 * Loads the short-video and comment module switches from the server, stores them, and signals the
 * splash screen through configInitSuccess.
 */
package com.example.sadas.ui.splash

import androidx.lifecycle.MutableLiveData

import com.example.sadas.api.RetrofitClient
import com.example.sadas.base.BaseViewModel
import com.example.sadas.store.enableCommentModule
import com.example.sadas.store.enableShortVideoModule
import com.example.sadas.store.ifFetchShortVideoEnableState
import com.lzx.starrysky.utils.orDef

import kotlinx.coroutines.delay

class SplashViewModel : BaseViewModel() {

    val configInitSuccess = MutableLiveData<Boolean>()

    /**
     * 1、已获取过配置则直接回调
     * 2、通过用户IP接口判断短视频模块是否开启
     * 3、判断评论模块是否开启
     * 失败时延迟500ms重试
     */
    fun fetchConfigInfo() {
        launch({
            // A stored fetched flag means earlier values are reused and no request is made.
            if (ifFetchShortVideoEnableState) {
                configInitSuccess.value = true
                return@launch
            }
            enableShortVideoModule = RetrofitClient.API_SERVICE.getUserIp().apiData()
            enableCommentModule =
                RetrofitClient.API_SERVICE.getSadaConfig().apiData().isComment.orDef()
            configInitSuccess.value = true
            // The flag is set only after both values are stored, so a failure in either request
            // leaves it unset and the next attempt fetches both again.
            ifFetchShortVideoEnableState = true
        }, {
            // Each failure waits 500 ms and then starts a fresh attempt, with no limit on retries.
            delay(500)
            fetchConfigInfo()
        })
    }
}
