/*
 * Pause payload: the play fields plus playTime and isContinue. Both flags become "0" or "1". isVip
 * is the inverse of isFree (free gives "0"), while isContinue maps directly (true gives "1").
 * playTime is passed through as given.
 */
package com.example.sadas.report_data.entity

import com.example.sadas.report_data.BaseReportData

class MediaPauseReportData(
        private val mediaType: String,
        private val mediaId: String,
        private val mediaEpisodeId: String,
        private val mediaIndex: String,
        private val isFree: Boolean,
        private val playTime: String,
        private val isContinue: Boolean
): BaseReportData() {

    override fun customDataMap(): MutableMap<String, String> {
        return mutableMapOf("classify" to mediaType, "videoId" to mediaId, "episodeId" to mediaEpisodeId, "videoIndex" to mediaIndex, "isVip" to if (isFree) "0" else "1", "playTime" to playTime, "isContinue" to if (isContinue) "1" else "0")
    }
}
