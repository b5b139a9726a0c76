package com.example.sadas.api.domain

/**
 * Every field may be null; total is the order amount in fen.
 */
data class WechatPayInfoApiData(
    val orderId: String?,
    val total: Int?,
    val appid: String?,
    val partnerId: String?,
    val prepayId: String?,
    val nonceStr: String?,
    val timestamp: String?,
    val packageVal: String?,
    val sign: String?
)
