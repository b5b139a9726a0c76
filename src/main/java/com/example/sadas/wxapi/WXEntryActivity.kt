/*
 * Receives the result the WeChat SDK sends back to this activity, whether the activity is newly
 * created or an already running instance gets a new intent. The SDK's handleIntent reads the
 * intent and calls back onResp, which closes the screen and then routes a granted authorization's
 * code by the request's state string.
 */
package com.example.sadas.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.example.sadas.SadaApplication
import com.example.sadas.ext.WECHAT_BIND_STATE
import com.example.sadas.utils.LogHelper
import com.example.sadas.utils.WX_BIND_ACCESS_TOKEN
import com.example.sadas.utils.WX_LOGIN_ACCESS_TOKEN
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * WeChat's answer to an authorization request: the code of a granted one is posted for the bind
 * (state WECHAT_BIND_STATE) or for the login.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SadaApplication.wxApi.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent in step with the response being handled now.
        setIntent(intent)
        SadaApplication.wxApi.handleIntent(intent, this)
    }

    override fun onResp(resp: BaseResp?) {
        // The screen closes on every response, granted or not, since it has nothing of its own to
        // show.
        finish()
        if (resp is SendAuth.Resp) {
            LogHelper.d("WXEntryActivity", "auth ${resp.state} ${resp.errCode}")
            // Denied or cancelled authorizations are only logged; nothing is posted for them.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                LiveEventBus.get(
                    if (resp.state == WECHAT_BIND_STATE) WX_BIND_ACCESS_TOKEN else WX_LOGIN_ACCESS_TOKEN,
                    String::class.java
                ).post(resp.code)
            }
        }
    }

    override fun onReq(req: BaseReq?) {

    }
}
