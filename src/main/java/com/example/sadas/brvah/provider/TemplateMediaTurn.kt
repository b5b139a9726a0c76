/*
 * Describes a titled MediaInfo row with a current and total turn-page count, with itemType
 * defaulting to 3.
 */
package com.example.sadas.brvah.provider

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.example.sadas.entity.MediaInfo

/**
 * currentTurnPageIndex is the only var, so the page can change without copying, and no range ties
 * it to totalTurnPageCount.
 */
data class TemplateMediaTurn(
    val mediaTurnTitle: String,
    var currentTurnPageIndex: Int,
    val totalTurnPageCount: Int,
    val mediaList: List<MediaInfo>,
    override val itemType: Int = 3
) : MultiItemEntity
