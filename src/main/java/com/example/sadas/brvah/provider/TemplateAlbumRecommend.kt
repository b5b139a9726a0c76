/*
 * Groups a recommend type code, a title and MediaInfo items into one multi-type list row whose
 * itemType defaults to 5.
 */
package com.example.sadas.brvah.provider

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.example.sadas.entity.MediaInfo

data class TemplateAlbumRecommend(
    val recommendType: Int,
    val recommendTitle: String,
    val mediaList: List<MediaInfo>,
    override val itemType: Int = 5
) : MultiItemEntity
