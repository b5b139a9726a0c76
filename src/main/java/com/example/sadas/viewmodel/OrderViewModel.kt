/*
 * Creates a payment order on the server, reports the purchase to analytics and hands the returned
 * pay info to the WeChat API. Only one order request runs at a time: a new call cancels one still
 * in flight, and pageLoadingShow stays true while a request runs. payFor and payFrom are raw codes
 * from the companion constants, mapped to event and page names for the report and also passed
 * together with the pay request.
 */
package com.example.sadas.viewmodel

import com.bytedance.applog.game.GameReportHelper
import com.example.sadas.SadaApplication
import com.example.sadas.api.RetrofitClient
import com.example.sadas.base.BaseViewModel
import com.example.sadas.ext.requestPay
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.PayReportData
import com.example.sadas.utils.mapper
import com.lzx.starrysky.utils.orDef
import kotlinx.coroutines.Job

open class OrderViewModel : BaseViewModel() {
    companion object {
        /**
         * payFor codes are strings but are sent to the server as integers, so each must parse with
         * toIntOrNull.
         */
        const val PAY_FOR_ACTIVATE_SOUND_BOOK_VIP = "1"
        const val PAY_FOR_BUY_SINGLE_SOUND_BOOK_SUB_EPISODE = "2"
        const val PAY_FOR_BUY_SHORT_VIDEO = "3"
        const val PAY_FOR_ACTIVATE_SHORT_VIDEO_VIP = "4"

        /**
         * 用于区分支付入口是会员引导页面
         */
        const val PAY_FROM_VIP_PAGE = "vip_page"

        /**
         * 用于区分支付入口是短视频引导页面
         */
        const val PAY_FROM_SHORT_VIDEO_VIP_PAGE = "short_video_vip_page"

        /**
         * 用于区分支付入口是单集音频剧集单独购买弹窗
         */
        const val PAY_FROM_SINGLE_SOUND_BOOK_SUB_EPISODE_DIALOG = "sound_book_dialog"

        /**
         * 用于区分支付入口是多集短视频剧集合集购买弹窗
         */
        const val PAY_FROM_BUNCH_SHORT_VIDEO_SUB_EPISODE_DIALOG = "bunch_video_dialog"

        /**
         * 用于区分支付入口是单集短视频剧集单独购买弹窗
         */
        const val PAY_FROM_SINGLE_SHORT_VIDEO_SUB_EPISODE_DIALOG = "single_video_dialog"

        /**
         * 用于区分支付入口是用户首页
         */
        const val PAY_FROM_USER_HOME_PAGE = "user_home_page"
    }

    /**
     * Holds the running request so a repeated call can cancel it.
     */
    private var createOrderJob: Job? = null

    /**
     * [payProductInfo]是产品的编号，多个产品之间用逗号分隔
     * [payFor]区分购买的是视频还是音频
     * [payFrom]区分购买的行为是由VIP引导页面进入还是由单独的音频、视频进入
     * [payFromId]配合[payFrom]一起使用，用来说明是哪个页面的VIP引导
     */
    fun fetchCreateOrder(
        payProductInfo: String,
        payFor: String,
        payFrom: String,
        payFromId: String
    ) {
        // A cancelled earlier request never reaches requestPay, so only the latest call opens the
        // pay screen.
        if (createOrderJob?.isActive.orDef()) {
            createOrderJob?.cancel()
        }
        // Hidden after requestPay on success, or in the error block on failure.
        pageLoadingShow.value = true
        // A payFor that is not a number ends the block before any request is made. The product
        // count for the purchase event comes from splitting payProductInfo on commas, so "12,15"
        // counts as 2. requestPay also receives the raw codes joined as payFor=payFrom, for
        // example "1=vip_page".
        createOrderJob = launch(block = {
            val response = RetrofitClient.API_SERVICE.createOrder(
                payProductInfo,
                payFor.toIntOrNull() ?: return@launch
            )
            val wechatPayInfo = response.apiData().mapper()
            GameReportHelper.onEventPurchase(
                "会员包",
                "会员",
                payProductInfo,
                payProductInfo.split(",").size,
                "微信支付",
                "人民币",
                true,
                wechatPayInfo.payPrice
            )
            val payForStr = when (payFor) {
                // The event name comes from payFor, for example "3" reports as buying_video; an
                // unlisted code reports as unknown.
                PAY_FOR_BUY_SINGLE_SOUND_BOOK_SUB_EPISODE -> "buying_audio"
                PAY_FOR_ACTIVATE_SOUND_BOOK_VIP -> "buying_audio_vip"
                PAY_FOR_BUY_SHORT_VIDEO -> "buying_video"
                PAY_FOR_ACTIVATE_SHORT_VIDEO_VIP -> "buying_video_vip"
                else -> "unknown"
            }
            val payFromStr = when (payFrom) {
                // The page name comes from payFrom, for example "bunch_video_dialog" becomes
                // videoBunchBuyingDialog; payFromId is reported next to it unchanged.
                PAY_FROM_VIP_PAGE -> "audioVipPage"
                PAY_FROM_SHORT_VIDEO_VIP_PAGE -> "videoVipPage"
                PAY_FROM_SINGLE_SOUND_BOOK_SUB_EPISODE_DIALOG -> "audioBuyingDialog"
                PAY_FROM_BUNCH_SHORT_VIDEO_SUB_EPISODE_DIALOG -> "videoBunchBuyingDialog"
                PAY_FROM_SINGLE_SHORT_VIDEO_SUB_EPISODE_DIALOG -> "videoBuyingDialog"
                PAY_FROM_USER_HOME_PAGE -> "myPage"
                else -> "unknown"
            }
            ReportDataHelper.reportCustomEvent(
                payForStr,
                PayReportData(
                    fromWhereRequestPay = payFromStr,
                    fromSourceIdRequestPay = payFromId,
                    payProductId = payProductInfo,
                    sadaOrderId = wechatPayInfo.sadaOrderId
                )
            )
            SadaApplication.wxApi.requestPay(wechatPayInfo, "$payFor=$payFrom")
            pageLoadingShow.value = false
        }, error = {
            pageLoadingShow.value = false
        })
    }
}
