/*
 * Pairs a title with MediaInfo items as one list row, with itemType 6 unless another value is
 * passed.
 */
package com.example.sadas.brvah.provider

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.example.sadas.entity.MediaInfo

data class TemplateMediaSlideRecommend(
    val mediaSlideRecommendTitle: String,
    val mediaList: List<MediaInfo>,
    override val itemType: Int = 6
) : MultiItemEntity
