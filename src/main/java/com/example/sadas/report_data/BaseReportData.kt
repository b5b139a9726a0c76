/*
 * Base for analytics payloads. Subclasses supply their own fields, and toReportData adds userId
 * and clientTime, then drops every entry whose value is empty.
 */
package com.example.sadas.report_data

import com.example.sadas.store.userId

abstract class BaseReportData {
    protected abstract fun customDataMap(): MutableMap<String, String>

    fun toReportData(): Map<String, String> {
        val reportData = customDataMap()
        reportData["userId"] = userId  // 添加用户id
        reportData["clientTime"] = "${System.currentTimeMillis()}"  // 添加客户端时间戳
        return reportData.filter {
            it.value.isNotEmpty()
        }
    }
}
