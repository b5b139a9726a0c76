/*
 * Receives WeChat Pay results from the WeChat SDK, closes itself with no animation, and passes the
 * outcome on. Intents arriving in onCreate or onNewIntent go to the shared SDK API with this
 * activity as the handler, which calls back onResp. For pay responses, onResp shows a toast on the
 * current top activity and posts the response's extData to a success, cancel or failure
 * LiveEventBus channel.
 */
package com.example.sadas.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.example.sadas.R
import com.example.sadas.SadaActivityManager
import com.example.sadas.SadaApplication
import com.example.sadas.ext.showToast
import com.example.sadas.utils.LogHelper
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SadaApplication.wxApi.handleIntent(intent, this)

    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that getIntent returns the newest one when the activity is
        // reused.
        setIntent(intent)
        SadaApplication.wxApi.handleIntent(intent, this)
    }

    override fun onResp(resp: BaseResp?) {
        finish()
        // API 34 replaced overridePendingTransition with overrideActivityTransition, and the zero
        // resources turn off the close animation.
        if (Build.VERSION.SDK_INT >= 34) {
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0)
        } else {
            overridePendingTransition(0, 0)
        }
        if (resp is PayResp) {
            // Type 5 is the WeChat Pay command
            if (resp.type == 5) {
                LogHelper.d("WXPayEntryActivity", resp.extData)
                // Any errCode other than ERR_OK or ERR_USER_CANCEL counts as a failure.
                when (resp.errCode) {
                    BaseResp.ErrCode.ERR_OK -> {
                        SadaActivityManager.topActivity?.let {
                            it.showToast(R.string.pay_success_text)
                        }
                        // Subscribers listen by this exact key string and receive extData
                        // unchanged.
                        LiveEventBus.get("sada_pay_success", String::class.java).post(resp.extData)
                    }

                    BaseResp.ErrCode.ERR_USER_CANCEL -> {
                        SadaActivityManager.topActivity?.let {
                            it.showToast(R.string.pay_cancel_text)
                        }
                        LiveEventBus.get("sada_pay_cancel", String::class.java).post(resp.extData)
                    }

                    else -> {
                        SadaActivityManager.topActivity?.let {
                            it.showToast(R.string.pay_failed_text)
                        }
                        LiveEventBus.get("sada_pay_failed", String::class.java).post(resp.extData)
                    }
                }
            }
        }
    }

    /**
     * Requests from WeChat are ignored.
     */
    override fun onReq(req: BaseReq?) {

    }
}
