/*
 * Empty payload, so a heartbeat report holds at most userId and clientTime.
 */
package com.example.sadas.report_data.entity

import com.example.sadas.report_data.BaseReportData

class HeartbeatReportData: BaseReportData() {
    override fun customDataMap(): MutableMap<String, String> {
        return mutableMapOf()
    }
}
