/*
 * Wraps a MediaInfo list as one banner list row, with itemType defaulting to 1.
 */
package com.example.sadas.brvah.provider

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.example.sadas.entity.MediaInfo

data class TemplateMediaBanner(
    val mediaList: List<MediaInfo>,
    override val itemType: Int = 1
) : MultiItemEntity
