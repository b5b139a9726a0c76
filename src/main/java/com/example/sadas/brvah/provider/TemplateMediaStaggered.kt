package com.example.sadas.brvah.provider

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.example.sadas.entity.MediaInfo

/**
 * Default itemType 0 routes this waterfall card; position is its index in the whole paged list.
 */
data class TemplateMediaStaggered(
    val media: MediaInfo,
    val position: Int,
    override val itemType: Int = 0
) : MultiItemEntity
