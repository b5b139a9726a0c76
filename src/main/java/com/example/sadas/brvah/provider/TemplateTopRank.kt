/*
 * Holds a title and a MediaInfo list, but it does not implement MultiItemEntity, so it has no
 * itemType.
 */
package com.example.sadas.brvah.provider

import com.example.sadas.entity.MediaInfo

data class TemplateTopRank(
    val topRankTitle: String,
    val mediaList: List<MediaInfo>
)
