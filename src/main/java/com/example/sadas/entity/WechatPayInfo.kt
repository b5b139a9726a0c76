package com.example.sadas.entity

/**
 * The WeChat pay request fields, with the app's own order id and the price in fen.
 */
data class WechatPayInfo(
    val sadaOrderId: String,
    val payPrice: Int,
    val appId: String,
    val partnerId: String,
    val prepayId: String,
    val nonceStr: String,
    val timeStamp: String,
    val packageValue: String,
    val sign: String
)
