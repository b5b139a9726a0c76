package com.example.sadas.brvah.provider

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.example.sadas.entity.MediaTypeInfo

/**
 * Default itemType 2 is shared by MediaTypeProvider and MediaTypeGridProvider, so one adapter
 * registers only one of them.
 */
data class TemplateMediaType(
    val typeList: List<MediaTypeInfo>,
    override val itemType: Int = 2
) : MultiItemEntity
