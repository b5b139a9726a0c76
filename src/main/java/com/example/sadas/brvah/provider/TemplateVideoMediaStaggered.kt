package com.example.sadas.brvah.provider

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.example.sadas.entity.VideoMediaInfo

/**
 * Default itemType 7 routes this short video waterfall card; position is its index in the whole
 * paged list.
 */
data class TemplateVideoMediaStaggered(
    val videoMedia: VideoMediaInfo,
    val position: Int,
    override val itemType: Int = 7
) : MultiItemEntity
