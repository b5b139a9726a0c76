/*
 * Like payload that maps type, content id and index to classify, targetId and videoIndex; the base
 * class adds the user and time.
 */
package com.example.sadas.report_data.entity

import com.example.sadas.report_data.BaseReportData

class LikeReportData(
        private val likeType: String,
        private val likeContentId: String,
        private val likeIndex: String
): BaseReportData() {
    override fun customDataMap(): MutableMap<String, String> {
        return mutableMapOf("classify" to likeType, "targetId" to likeContentId, "videoIndex" to likeIndex)
    }
}
