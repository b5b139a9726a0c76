package com.example.sadas.api.domain

/**
 * amount is carried as a String, not a number.
 */
data class PayRecordApiData(
    val amount: String?,//支付金额
    val resourceName: String?,//购买的内容
    val updateTime: String?//支付时间
)
