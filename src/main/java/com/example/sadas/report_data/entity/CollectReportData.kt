/*
 * Collect payload with the content id under targetId and the index under videoIndex; empty strings
 * are filtered out by toReportData.
 */
package com.example.sadas.report_data.entity

import com.example.sadas.report_data.BaseReportData

class CollectReportData(
        private val collectContentId: String,
        private val collectIndex: String
): BaseReportData() {
    override fun customDataMap(): MutableMap<String, String> {
        return mutableMapOf("targetId" to collectContentId, "videoIndex" to collectIndex)
    }
}
