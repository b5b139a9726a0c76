/*
 * Payload for leaving a page: page id, name, and entry and exit times. The four from* values are
 * optional. A null becomes an empty string, which toReportData then removes, so a missing source
 * page, event, video or audio leaves its key out.
 */
package com.example.sadas.report_data.entity

import com.example.sadas.report_data.BaseReportData

class PageLeaveReportData(
        private val pageId: String,
        private val pageName: String,
        private val inTime: String,
        private val outTime: String,
        private val fromPageId: String?,
        private val fromEventId: String?,
        private val fromVideoId: String?,
        private val fromAudioId: String?
): BaseReportData() {
    override fun customDataMap(): MutableMap<String, String> {
        return mutableMapOf("pageId" to pageId, "pageName" to pageName, "inTime" to inTime, "outTime" to outTime, "fromPageId" to (fromPageId ?: ""), "fromEventId" to (fromEventId ?: ""), "fromVideoId" to (fromVideoId ?: ""), "fromAudioId" to (fromAudioId ?: ""))
    }
}
