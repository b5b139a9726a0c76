/*
 * Turns a share event's type, content id and index into report fields for BaseReportData.
 */
package com.example.sadas.report_data.entity

import com.example.sadas.report_data.BaseReportData

class ShareReportData(
    private val shareType: String,
    private val shareContentId: String,
    private val shareIndex: String,
) : BaseReportData() {

    /**
     * The content id goes out as targetId and the index as videoIndex.
     */
    override fun customDataMap(): MutableMap<String, String> {
        return mutableMapOf(
            "classify" to shareType,
            "targetId" to shareContentId,
            "videoIndex" to shareIndex
        )
    }
}
