package com.example.sadas.room.table

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Local play record of one sub-episode for one user: the position reached, when it was last
 * played, and whether it was ever played to the end.
 */
@Entity(tableName = "MediaPlayRecordTable", primaryKeys = ["mediaId", "subEpisodeId", "belongUserId"])
data class MediaPlayRecordEntity(
    val mediaId: String,
    val subEpisodeId: String,
    @ColumnInfo(name = "belongUserId") var userId: String,
    var playProgressTime: Long,
    @ColumnInfo(name = "playedTime") var updateTime: Long,
    var playCompleteOnce: Boolean
)
