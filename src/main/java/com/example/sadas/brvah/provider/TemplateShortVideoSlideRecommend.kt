/*
 * Pairs a title with VideoMediaInfo items rather than MediaInfo as one list row, with itemType
 * defaulting to 8.
 */
package com.example.sadas.brvah.provider

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.example.sadas.entity.VideoMediaInfo

data class TemplateShortVideoSlideRecommend(
    val shortVideoSlideRecommendTitle: String,
    val shortVideoMediaList: List<VideoMediaInfo>,
    override val itemType: Int = 8
) : MultiItemEntity
