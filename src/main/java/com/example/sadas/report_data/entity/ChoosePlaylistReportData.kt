/*
 * Playlist-choice payload that maps type to classify, album id to targetId and episode position to
 * videoIndex. The base class drops any of these that are empty.
 */
package com.example.sadas.report_data.entity

import com.example.sadas.report_data.BaseReportData

class ChoosePlaylistReportData(
        private val choosePlaylistType: String,
        private val choosePlaylistContentId: String,         // 专辑 id
        private val choosePlaylistIndex: String     // 集数位置
): BaseReportData() {
    override fun customDataMap(): MutableMap<String, String> {
        return mutableMapOf("classify" to choosePlaylistType, "targetId" to choosePlaylistContentId, "videoIndex" to choosePlaylistIndex)
    }
}
