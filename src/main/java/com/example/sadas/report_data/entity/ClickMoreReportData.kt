/*
 * Payload that carries the content id as targetId and its index as videoIndex; either one is
 * omitted when empty.
 */
package com.example.sadas.report_data.entity

import com.example.sadas.report_data.BaseReportData

class ClickMoreReportData(
        private val clickMoreContentId: String,
        private val clickMoreIndex: String
): BaseReportData() {
    override fun customDataMap(): MutableMap<String, String> {
        return mutableMapOf("targetId" to clickMoreContentId, "videoIndex" to clickMoreIndex)
    }
}
