package com.example.sadas.api.domain

/**
 * Every field may be null; albumSubsetId and playTime are the user's last played sub-episode and
 * position on the server.
 */
data class MediaPlayInfoApiData(
    val albumSubsetIds: List<String>?,//专辑下所有子集id
    val albumSubsetId: String?,//最近播放的子集id
    val playTime: Long?//最近播放的进度
)
