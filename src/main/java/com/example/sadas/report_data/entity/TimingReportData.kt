/*
 * Turns a timing event's content id and index into the targetId and videoIndex report fields of
 * BaseReportData.
 */
package com.example.sadas.report_data.entity

import com.example.sadas.report_data.BaseReportData

class TimingReportData(
    private val timingContentId: String,
    private val timingIndex: String,
) : BaseReportData() {

    override fun customDataMap(): MutableMap<String, String> {
        return mutableMapOf(
            "targetId" to timingContentId,
            "videoIndex" to timingIndex
        )
    }
}
