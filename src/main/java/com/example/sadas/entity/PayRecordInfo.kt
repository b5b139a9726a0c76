/*
 * One payment record, with amount, purchased item and time all kept as strings.
 */
package com.example.sadas.entity

data class PayRecordInfo(
    val amount: String, // 支付金额
    val resourceName: String, // 购买的内容
    val updateTime: String // 支付时间
)
