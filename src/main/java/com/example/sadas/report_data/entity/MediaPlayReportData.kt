/*
 * Play-start payload with the same keys as the end event. isVip is "1" for non-free media and "0"
 * for free media, so that key is never empty and always stays in the report.
 */
package com.example.sadas.report_data.entity

import com.example.sadas.report_data.BaseReportData

class MediaPlayReportData(
        private val mediaType: String,
        private val mediaId: String,
        private val mediaEpisodeId: String,
        private val mediaIndex: String,
        private val isFree: Boolean
): BaseReportData() {

    override fun customDataMap(): MutableMap<String, String> {
        return mutableMapOf("classify" to mediaType, "videoId" to mediaId, "episodeId" to mediaEpisodeId, "videoIndex" to mediaIndex, "isVip" to if (isFree) "0" else "1")
    }
}
