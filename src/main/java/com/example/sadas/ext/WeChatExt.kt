package com.example.sadas.ext

import com.example.sadas.entity.WechatPayInfo
import com.example.sadas.utils.getBitmap
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI

/**
 * State of the authorization request that binds WeChat to the signed-in account; the WeChat
 * answer carries it back to WXEntryActivity.
 */
const val WECHAT_BIND_STATE = "wechat_bind"

/**
 * [extData] comes back unchanged in the pay result, as "payFor=payFrom".
 */
fun IWXAPI.requestPay(info: WechatPayInfo, extData: String) {
    sendReq(PayReq().apply {
        appId = info.appId
        partnerId = info.partnerId
        prepayId = info.prepayId
        nonceStr = info.nonceStr
        timeStamp = info.timeStamp
        packageValue = info.packageValue
        sign = info.sign
        this.extData = extData
    })
}

fun IWXAPI.requestWeChatBind() {
    sendReq(SendAuth.Req().apply {
        scope = "snsapi_userinfo"
        state = WECHAT_BIND_STATE
    })
}

fun IWXAPI.requestWeChatCustomerService() {
    sendReq(WXOpenCustomerServiceChat.Req().apply {
        corpId = "YOUR_WX_CORP_ID"
        url = "YOUR_WX_CUSTOMER_SERVICE_URL"
    })
}

/**
 * Shares a web page to a chat ([toFriend]) or to the moments, with [image] as the thumbnail once
 * loaded (none if it fails).
 */
fun IWXAPI.shareWeb(title: String, text: String, url: String, image: String, toFriend: Boolean) {
    image.getBitmap(150, 150) { bitmap ->
        val message = WXMediaMessage(WXWebpageObject(url)).apply {
            this.title = title
            description = text
            bitmap?.let { setThumbImage(it) }
        }
        sendReq(SendMessageToWX.Req().apply {
            transaction = "webpage${System.currentTimeMillis()}"
            this.message = message
            scene = if (toFriend) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline
        })
    }
}
