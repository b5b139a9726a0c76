// Stand-in for ByteDance AppLog (not served here): the purchase event helper.
package com.bytedance.applog.game

import com.bytedance.applog.AppLog

object GameReportHelper {
    fun onEventPurchase(
        type: String, name: String, id: String, num: Int, channel: String, currency: String,
        isSuccess: Boolean, amount: Int
    ) {
        // Only logged by the stub AppLog, never uploaded as the real SDK does.
        AppLog.onEvent(
            "purchase", mapOf(
                "content_type" to type, "content_name" to name, "content_id" to id, "content_num" to num,
                "payment_channel" to channel, "currency" to currency, "is_success" to isSuccess,
                "currency_amount" to amount
            )
        )
    }
}
